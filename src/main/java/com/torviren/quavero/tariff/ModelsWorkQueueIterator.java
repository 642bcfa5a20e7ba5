package com.torviren.quavero.tariff;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hands out pending item workers across data sets in task and item order, one step ahead: next()
 * returns the worker found on the previous call.
 */
class ModelsWorkQueueIterator implements Iterator<Runnable> {
    private ModelsLoadTaskItem curTask;
    private Runnable curWorker;
    private ModelsLoadTaskItem nextTask;
    private Runnable nextWorker;
    private Iterator<ModelsLoadTaskItem> tasksIterator;
    private Iterator<LoadModelsTask> modelsTasksIterator;
    private TariffData tariffData;

    /**
     * Starts at the first item with a worker in the data sets from the work queue; with none,
     * hasNext() is false at once.
     */
    public ModelsWorkQueueIterator() {
        TariffData.tasksQueueingLock.lock();
        try {
            TariffData[] packagesList = LoadModelsWorkQueue.getPackagesList();
            if (packagesList != null) {
                for (TariffData pack : packagesList) {
                    Iterator<LoadModelsTask> modelsTasksIterator2 = pack.tasks.iterator();
                    l:
                    while (modelsTasksIterator2.hasNext()) {
                        Iterator<ModelsLoadTaskItem> tasksIterator2 = modelsTasksIterator2.next().tasks.iterator();
                        while (tasksIterator2.hasNext()) {
                            ModelsLoadTaskItem item = tasksIterator2.next();
                            if (item.worker != null) {
                                tariffData = pack;
                                modelsTasksIterator = modelsTasksIterator2;
                                tasksIterator = tasksIterator2;
                                nextTask = item;
                                nextWorker = item.worker;
                                break l;
                            }
                        }
                    }
                    if (tariffData != null) {
                        break;
                    }
                }
            }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    @Override
    public boolean hasNext() {
        return nextTask != null;
    }

    @Override
    public Runnable next() {
        if (nextTask == null) {
            throw new NoSuchElementException();
        }
        TariffData.tasksQueueingLock.lock();
        try {
            // If the data sets were swapped since the last call, the walk restarts in the live
            // set, or in the update set when the live one has no tasks.
            if (tariffData != TariffData.mTariffData && tariffData != TariffData.mTariffDataUpdate) {
                tariffData = TariffData.mTariffData;
                modelsTasksIterator = tariffData.tasks.iterator();
                if (!modelsTasksIterator.hasNext()) {
                    tariffData = TariffData.mTariffDataUpdate;
                    modelsTasksIterator = tariffData.tasks.iterator();
                }
                if (!modelsTasksIterator.hasNext()) {
                    setNextTask(null);
                    // The lookahead ends, but the worker found earlier is still returned.
                    return curWorker;
                } else {
                    tasksIterator = modelsTasksIterator.next().tasks.iterator();
                }
            }
            while (true) {
                while (tasksIterator.hasNext()) {
                    ModelsLoadTaskItem item = tasksIterator.next();
                    if (item.worker != null) {
                        setNextTask(item);
                        return curWorker;
                    }
                }
                if (modelsTasksIterator.hasNext()) {
                    tasksIterator = modelsTasksIterator.next().tasks.iterator();
                } else {
                    // After the live set, the walk continues into a pending update set.
                    if (tariffData == TariffData.mTariffData && TariffData.mTariffDataUpdate != null) {
                        //продолжить обновление
                        tariffData = TariffData.mTariffDataUpdate;
                        modelsTasksIterator = tariffData.tasks.iterator();
                        if (!modelsTasksIterator.hasNext()) {
                            setNextTask(null);
                            return curWorker;
                        } else {
                            tasksIterator = modelsTasksIterator.next().tasks.iterator();
                        }
                    } else {
                        //nothing to do
                        setNextTask(null);
                        return curWorker;
                    }
                }
            } // while(true)
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    private void setNextTask(ModelsLoadTaskItem item) {
        curTask = nextTask;
        curWorker = nextWorker;
        if (item != null) {
            nextTask = item;
            nextWorker = item.worker;
        } else {
            tariffData = null;
            modelsTasksIterator = null;
            tasksIterator = null;
            nextTask = null;
            nextWorker = null;
        }
    }

    @Override
    public void remove() {
        // remove() applies to the last returned worker and only once; a second call throws.
        if (curTask == null) {
            throw new IllegalStateException();
        }
        TariffData.tasksQueueingLock.lock();
        try {
            //Clear the worker only if it has not been replaced meanwhile
            if (curTask.worker == curWorker) {
                curTask.worker = null;
            }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        curTask = null;
        curWorker = null;
    }
}
