package com.torviren.quavero.tariff;

import android.os.Build;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * A BlockingQueue with no storage of its own. Pending runnables sit in the worker slot of each
 * subtask reachable from the current tariff data and its update, and every access holds the shared
 * tasksQueueingLock. Workers come out in the order packages, then tasks, then subtasks.
 */
class TariffData$LoadModelsWorkQueue extends AbstractQueue<Runnable> implements BlockingQueue<Runnable> {
    private final Condition newTaskCondition = TariffData.tasksQueueingLock.newCondition();

    TariffData$LoadModelsTask$Task modelTask;

    /**
     * Returns null when no tariff data is loaded, and every caller treats that as an empty queue.
     * Otherwise it returns the current data, followed by the pending update if there is one.
     */
    static TariffData[] getPackagesList() {
        return (TariffData.mTariffData == null ? null : (TariffData.mTariffDataUpdate == null ? new TariffData[]{TariffData.mTariffData} :
                new TariffData[]{TariffData.mTariffData, TariffData.mTariffDataUpdate}));
    }

    /**
     * Writes the runnable into the model task's slot, replacing any runnable already there, and
     * wakes one waiting taker. It reports success every time because no capacity is checked.
     */
    @Override
    public boolean offer(Runnable runnable) {
        TariffData.tasksQueueingLock.lock();
        try {
            modelTask.worker = runnable;
            newTaskCondition.signal();
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return true;
    }

    /**
     * Same as offer, except that an interrupt while waiting for the lock ends it with
     * InterruptedException.
     */
    @Override
    public void put(Runnable runnable) throws InterruptedException {
        TariffData.tasksQueueingLock.lockInterruptibly();
        try {
            modelTask.worker = runnable;
            newTaskCondition.signal();
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    @Override
    public boolean offer(Runnable runnable, long timeout, TimeUnit unit) throws InterruptedException {
        put(runnable); // the queue is unbounded, so this never waits.
        return true;
    }

    /**
     * Blocks until poll finds a worker. Each wake-up polls again, since neither a signal nor a
     * spurious wake-up promises that a worker is still there. The nested poll takes the lock again
     * while it is already held, so the lock must be reentrant.
     */
    @Override
    public Runnable take() throws InterruptedException {
        TariffData.tasksQueueingLock.lockInterruptibly();
        try {
            while (true) {
                Runnable modelLoadTask = poll();
                if (modelLoadTask != null) return modelLoadTask;
                try {
                    newTaskCondition.await();
                } catch (InterruptedException e) {
                    // propagate notification before throwing the exception
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) newTaskCondition.signal();
                    throw e;
                }
            }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    /**
     * Hands out the first filled slot and clears it, so the same runnable is never returned twice.
     * Returns null when nothing is pending or no data is loaded.
     */
    @Override
    public Runnable poll() {
        TariffData.tasksQueueingLock.lock();
        try {
            TariffData[] packagesList = getPackagesList();
            if (packagesList != null)
                for (TariffData usageData : packagesList) {
                    for (TariffData$LoadModelsTask task : usageData.tasks)
                        for (TariffData$LoadModelsTask$Task subTask : task.tasks) {
                            if (subTask.worker == null) continue;
                            Runnable worker = subTask.worker;
                            subTask.worker = null;
                            return worker;
                        }
                }
            return null;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    /**
     * The timeout is a total budget. awaitNanos returns the time left, so repeated wake-ups shrink
     * the wait instead of restarting it. A timeout of zero or less polls once and returns null
     * without waiting.
     */
    @Override
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        TariffData.tasksQueueingLock.lockInterruptibly();
        try {
            while (true) {
                Runnable modelLoadTask = poll();
                if (modelLoadTask != null) return modelLoadTask;
                if (nanos <= 0) return null;
                try {
                    nanos = newTaskCondition.awaitNanos(nanos);
                } catch (InterruptedException e) {
                    // propagate notification before throwing the exception
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) newTaskCondition.signal();
                    throw e;
                }
            }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    /**
     * Matches by identity, not equals, and clears only the first slot holding that runnable. Null
     * and non-runnable arguments return false without taking the lock.
     */
    @Override
    public boolean remove(Object object) {
        if (!(object instanceof Runnable)) return false;
        TariffData.tasksQueueingLock.lock();
        try {
            TariffData[] packagesList = getPackagesList();
            if (packagesList != null)
                for (TariffData usageData : packagesList) {
                    for (TariffData$LoadModelsTask task : usageData.tasks)
                        for (TariffData$LoadModelsTask$Task subTask : task.tasks) {
                            if (subTask.worker != object) continue;
                            subTask.worker = null;
                            return true;
                        }
                }
            return false;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    /**
     * Uses the same identity match as remove. Null gives false.
     */
    @Override
    public boolean contains(Object object) {
        if (!(object instanceof Runnable)) return false;
        TariffData.tasksQueueingLock.lock();
        try {
            TariffData[] packagesList = getPackagesList();
            if (packagesList != null)
                for (TariffData usageData : packagesList) {
                    for (TariffData$LoadModelsTask task : usageData.tasks)
                        for (TariffData$LoadModelsTask$Task subTask : task.tasks) {
                            if (subTask.worker != object) continue;
                            return true;
                        }
                }
            return false;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    /**
     * Like poll, but the slot stays filled.
     */
    @Override
    public Runnable peek() {
        TariffData.tasksQueueingLock.lock();
        try {
            TariffData[] packagesList = getPackagesList();
            if (packagesList != null)
                for (TariffData usageData : packagesList) {
                    for (TariffData$LoadModelsTask task : usageData.tasks)
                        for (TariffData$LoadModelsTask$Task subTask : task.tasks) {
                            if (subTask.worker == null) continue;
                            return subTask.worker;
                        }
                }
            return null;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    @Override
    public int drainTo(Collection<? super Runnable> collection) {
        return drainTo(collection, Integer.MAX_VALUE);
    }

    /**
     * Moves at most maxElements workers into the collection. Each slot is cleared only after add
     * succeeds, so a throwing add leaves that worker queued. Draining into this queue is rejected,
     * and a limit of zero or less moves nothing.
     */
    @Override
    public int drainTo(Collection<? super Runnable> collection, int maxElements) {
        if (collection == this) throw new IllegalArgumentException();
        if (maxElements <= 0) return 0;
        TariffData.tasksQueueingLock.lock();
        try {
            int n = 0;
            TariffData[] packagesList = getPackagesList();
            if (packagesList != null)
                for (TariffData usageData : packagesList)
                    for (TariffData$LoadModelsTask task : usageData.tasks)
                        for (TariffData$LoadModelsTask$Task subTask : task.tasks) {
                            if (subTask.worker == null) continue;
                            collection.add(subTask.worker);
                            subTask.worker = null;
                            if (++n >= maxElements) return n;
                        }
            return n;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    /**
     * Empties every slot but leaves the tasks and subtasks in place.
     */
    @Override
    public void clear() {
        TariffData.tasksQueueingLock.lock();
        try {
            TariffData[] packagesList = getPackagesList();
            if (packagesList != null)
                for (TariffData usageData : packagesList)
                    for (TariffData$LoadModelsTask task : usageData.tasks)
                        for (TariffData$LoadModelsTask$Task subTask : task.tasks) {
                            subTask.worker = null;
                        }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    /**
     * Counts the filled slots. The count can be stale as soon as the lock is released.
     */
    @Override
    public int size() {
        int size = 0;
        TariffData.tasksQueueingLock.lock();
        try {
            TariffData[] packagesList = getPackagesList();
            if (packagesList != null)
                for (TariffData usageData : packagesList)
                    for (TariffData$LoadModelsTask task : usageData.tasks)
                        for (TariffData$LoadModelsTask$Task subTask : task.tasks) {
                            if (subTask.worker == null) continue;
                            ++size;
                        }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return size;
    }

    /**
     * No capacity limit, which BlockingQueue reports as Integer.MAX_VALUE.
     */
    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }


    @Override
    public Object[] toArray() {
        return toArrayList().toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return toArrayList().toArray(array);
    }

    /**
     * A snapshot taken under the lock. Later changes to the slots do not show in the returned
     * list.
     */
    private ArrayList<Runnable> toArrayList() {
        ArrayList<Runnable> workers = new ArrayList<>();
        TariffData.tasksQueueingLock.lock();
        try {
            TariffData[] packagesList = getPackagesList();
            if (packagesList != null)
                for (TariffData usageData : packagesList)
                    for (TariffData$LoadModelsTask task : usageData.tasks)
                        for (TariffData$LoadModelsTask$Task subTask : task.tasks)
                            if (subTask.worker != null) workers.add(subTask.worker);
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return workers;
    }

    @Override
    public Iterator<Runnable> iterator() {
        return new TariffData$LoadModelsWorkQueue$Itr();
    }
}
