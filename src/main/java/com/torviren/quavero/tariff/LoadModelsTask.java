package com.torviren.quavero.tariff;

import android.content.Context;
import android.content.SharedPreferences;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.plans.AbstractPackage;
import com.torviren.quavero.tariff.plans.TariffPackage;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;

/**
 * Per-package model loads over one date range of a TariffData; tasksExecutionNum counts items that
 * delivered a first result this round.
 */
class LoadModelsTask {
    final TariffData tariffData;
    public final int id;
    public final Set<OnModelsLoadListener> listeners;
    public List<ModelsLoadTaskItem> tasks;
    public long minDate, maxDate;
    public int tasksExecutionNum;
    public ModelsReadingTask modelsReadTask;
    public ModelsWritingTask modelsWriteTask;

    public LoadModelsTask(TariffData tariffData, int taskId) {
        this.tariffData = tariffData;
        id = taskId;
        tasks = new LinkedList<>();
        // Regular tasks get one item per package, indexed by its position in the packages list.
        if (!TariffData.isSubscribedModelTaskId(taskId) && !TariffData.isSuggestedModelTaskId(taskId)) {
            //Regular task, consists of the loading package models tasks
            ListIterator<AbstractPackage> itemsIterator = tariffData.packages.listIterator();
            while (itemsIterator.hasNext()) {
                tasks.add(new ModelsLoadTaskItem(this, itemsIterator.nextIndex(), itemsIterator.next()));
            }
        } else {
            //Current total bill model task, consists of the only currently selected item model task
            ListIterator<AbstractPackage> itemsIterator = tariffData.packages.listIterator();
            // Subscribed and suggested tasks hold only the selected plan, at index 0; with no
            // match the list stays empty. Every package is cast to TariffPackage.
            while (itemsIterator.hasNext()) {
                TariffPackage pack = (TariffPackage) itemsIterator.next();
                if (pack.getName().equals(TariffData.selectedPlanName)) {
                    tasks.add(new ModelsLoadTaskItem(this, 0, pack));
                    break;
                }
            }
        }
        listeners = new LinkedHashSet<>();
    }

    public void setDateRange(long minDate, long maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    public void execute(Context context) {
        List<BillEntry>[] entries = QueryEntriesTask.query(context, id, minDate, maxDate);
        // A null query starts nothing.
        if (entries != null) {
            execute(context, entries);
        }
    }

    public void execute(Context context, List<BillEntry>[] entries) {
        //Check if it can be loaded from disk
        if (shouldLoadFromDisk(context)) {
            ModelsReadingTask modelsReadTask = new ModelsReadingTask(this, context, id);
            modelsReadTask.executeTask(null);
        } else {
            for (ModelsLoadTaskItem task: tasks) {
                new ModelsLoader(Objects.requireNonNull(task), context, entries);
            }
        }
    }

    private boolean shouldLoadFromDisk(Context context) {
        SharedPreferences preferences = TariffData.getPreferences(context);
        //Was stored
        return preferences.getBoolean("billing_months_" + id, false) &&
            //And it's for this period only
            (String.format("%s,%s", minDate, maxDate)).equals(preferences.getString("start_end_peroid_" + id, null));
    }

    /** Force reloading models tasks
     * @param context context used to start the loaders.
     * @param entries array of entries to load models for.
     */
    public void reload(Context context, List<BillEntry>[] entries) {
        // Items are reset under the queueing lock so the queue iterator never sees one half-reset.
        TariffData.tasksQueueingLock.lock();
        try {
            for (ModelsLoadTaskItem task: tasks) {
                ModelsLoader loader = task.loader;
                task.result = null;
                task.loader = null;
                task.worker = null;
                // The old loader was set aside before the fields were reset; it is cancelled only
                // after its replacement has started. A null result makes the new run count as a
                // first load.
                new ModelsLoader(Objects.requireNonNull(task), context, entries);
                if (loader != null) {
                    loader.cancel(true);
                }
            }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    final void allTasksLoaded(Context context, int taskId) {
        ModelsWritingTask task = new ModelsWritingTask(this, context, taskId);
        task.executeTask(tasks);
    }

    /**
     * cancel() keeps results and references; clear() below also drops them so everything loads
     * afresh.
     */
    public void cancel() {
        TariffData.tasksQueueingLock.lock();
        try {
            for (ModelsLoadTaskItem task: tasks) {
                if (task.loader != null) {
                    task.loader.cancel(true);
                }
            }
            if (modelsReadTask != null) {
                modelsReadTask.cancel(true);
            }
            if (modelsWriteTask != null) {
                modelsWriteTask.cancel(true);
            }
            tasksExecutionNum = 0;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    public void clear() {
        TariffData.tasksQueueingLock.lock();
        try {
            for (ModelsLoadTaskItem task: tasks) {
                if (task.loader != null) {
                    task.loader.cancel(true);
                }
                task.loader = null;
                task.worker = null;
                task.result = null;
            }
            if (modelsReadTask != null) {
                modelsReadTask.cancel(true);
                modelsReadTask = null;
            }
            if (modelsWriteTask != null) {
                modelsWriteTask.cancel(true);
                modelsWriteTask = null;
            }
            tasksExecutionNum = 0;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    public boolean addListeners(String packageName, Set<OnModelsLoadListener> listeners) {
        if (packageName != null) {
            int firstCharged = -1;
            ListIterator<ModelsLoadTaskItem> taskItemsIterator = tasks.listIterator();
            while (taskItemsIterator.hasNext()) {
                int nextIndex = taskItemsIterator.nextIndex();
                ModelsLoadTaskItem item = taskItemsIterator.next();
                // firstCharged is the first position with no listeners; a matching item lying
                // after it moves there, so packages with listeners load first. Example: A
                // (listeners), B (none), C matched: C moves to index 1.
                if (firstCharged < 0 && item.listeners.isEmpty()) {
                    firstCharged = nextIndex;
                }
                if (packageName.equals(item.name)) {
                    boolean added = item.listeners.addAll(listeners);
                    //Move the package models loading ahead of the first package without listeners
                    if (firstCharged >= 0 && firstCharged < nextIndex) {
                        TariffData.tasksQueueingLock.lock();
                        try {
                            taskItemsIterator.remove();
                            tasks.add(firstCharged, item);
                        } finally {
                            TariffData.tasksQueueingLock.unlock();
                        }
                    }
                    // True only if a listener was new; false also when no item has this name.
                    return added;
                }
            }
            return false;
        } else {
            // A null name targets the listeners of the whole task.
            return this.listeners.addAll(listeners);
        }
    }

    public boolean removeListener(String packageName, OnModelsLoadListener listener) {
        if (packageName != null) {
            ListIterator<ModelsLoadTaskItem> taskItemsIterator = tasks.listIterator();
            while (taskItemsIterator.hasNext()) {
                ModelsLoadTaskItem item = taskItemsIterator.next();
                if (packageName.equals(item.name)) {
                    boolean removed = item.listeners.remove(listener);
                    if (removed) {
                        //Move the package below the following packages that are still in use
                        if (taskItemsIterator.hasNext()) {
                            TariffData.tasksQueueingLock.lock();
                            try {
                                taskItemsIterator.remove();
                                boolean added = false;
                                while (taskItemsIterator.hasNext()) {
                                    ModelsLoadTaskItem item2 = taskItemsIterator.next();
                                    if (item2.listeners.isEmpty() && (item2.name == null || !item2.name.equals(TariffData.selectedPlanName))) {
                                        taskItemsIterator.previous();
                                        taskItemsIterator.add(item);
                                        added = true;
                                        break;
                                    }
                                }
                                if (!added) {
                                    taskItemsIterator.add(item);
                                }
                            } finally {
                                TariffData.tasksQueueingLock.unlock();
                            }
                        }
                        //Keep the item in the details holding cache unless its details list is known to be empty
                        if (item.result == null || item.result.billDetails == null || item.result.billDetails.size() > 0) {
                            tariffData.detailsHoldingTasksCache.add(item);
                            tariffData.trimDetailsHoldingCache();
                        }
                    }
                    return removed;
                }
            }
            return false;
        } else {
            return listeners.remove(listener);
        }
    }

    /**
     * True if the task or any of its items has a listener.
     */
    public boolean hasListeners() {
        if(listeners.isEmpty()) {
            for (ModelsLoadTaskItem task : tasks) {
                if (!task.listeners.isEmpty())
                    return true;
            }
        }else{
            return true;
        }
        return false;
    }

}
