package com.torviren.quavero.tariff;

import android.content.Context;

import com.torviren.quavero.tariff.billentries.BillEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

class TariffData$QueryEntriesTask {
    private static final int POOL_SIZE = 1;
    static ThreadPoolExecutor executor;

    final int id;

    long minDate;
    long maxDate;
    TariffData$QueryEntriesTask$Loader loader;
    List<BillEntry> resultSet[];
    Runnable worker;
    /**
     * Holds one entry per id and is guarded by tasksQueueingLock.
     */
    final static List<TariffData$QueryEntriesTask> tasks = new ArrayList<>();

    /**
     * Returns the cached result when both id and range match, which is null while that range is
     * still loading. Otherwise it restarts loading for the new range and returns null.
     */
    static List<BillEntry>[] query(Context context, int id, long minDate, long maxDate) {
        TariffData$QueryEntriesTask task = null;
        TariffData.tasksQueueingLock.lock();
        try {
            for (TariffData$QueryEntriesTask task1 : tasks)
                if (task1.id == id) {
                    if (task1.minDate == minDate && task1.maxDate == maxDate)
                        return task1.resultSet;
                    task = task1;
                    break;
                }
            if (task != null) {
                // Interrupts the running loader and drops its result and pending worker, so
                // results for the old range are never returned.
                if (task.loader != null)
                    task.loader.cancel(true);
                task.loader = null;
                task.resultSet = null;
                task.worker = null;
            } else {
                task = new TariffData$QueryEntriesTask(id);
                tasks.add(task);
            }
            task.minDate = minDate;
            task.maxDate = maxDate;
            new TariffData$QueryEntriesTask$Loader(Objects.requireNonNull(task), context);
            return null;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    /**
     * executor must be set, or this throws. Running workers are interrupted by shutdownNow, while
     * loaders are cancelled without interrupt.
     */
    static void shutdown() {
        executor.shutdownNow();
        executor = null;
        for (TariffData$QueryEntriesTask task : tasks)
            if (task.loader != null)
                task.loader.cancel(false);
        tasks.clear();
    }


    private TariffData$QueryEntriesTask(int id) {
        this.id = id;
    }
}
