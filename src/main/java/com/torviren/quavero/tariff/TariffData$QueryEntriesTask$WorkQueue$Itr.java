package com.torviren.quavero.tariff;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Yields the workers of query tasks that still have one, in the order of WorkQueue.getTasks(). It
 * stays one match ahead, so the next task is found before the current worker is returned.
 */
class TariffData$QueryEntriesTask$WorkQueue$Itr implements Iterator<Runnable> {
        private Iterator<TariffData$LoadModelsTask> modelsTasksIterator;
        private TariffData$QueryEntriesTask nextQueryTask;
        private Runnable nextWorker;
        private TariffData$QueryEntriesTask curQueryTask;
        private Runnable curWorker;
        private TariffData tariffData;

        public TariffData$QueryEntriesTask$WorkQueue$Itr() {
            TariffData.tasksQueueingLock.lock();
            try {
                List<TariffData$LoadModelsTask> tasks = TariffData$QueryEntriesTask$WorkQueue.getTasks();
                if (tasks != null) {
                    Iterator<TariffData$LoadModelsTask> tasksIterator = tasks.iterator();
                    while (tasksIterator.hasNext()) {
                        TariffData$LoadModelsTask task = tasksIterator.next();
                        for (TariffData$QueryEntriesTask queryTask : TariffData$QueryEntriesTask.tasks) {
                            if (queryTask.id == task.id && queryTask.worker != null) {
                                // The TariffData instance is recorded so that next and remove
                                // throw ConcurrentModificationException once it has been replaced.
                                tariffData = TariffData.mTariffData;
                                // iteration continues after the task found here
                                modelsTasksIterator = tasksIterator;
                                nextQueryTask = queryTask;
                                nextWorker = queryTask.worker;
                                return;
                            }
                        }
                    }
                }

            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
        }

        @Override
        public boolean hasNext() {
            return nextQueryTask != null;
        }

        @Override
        public Runnable next() {
            if (nextQueryTask == null) {
                throw new NoSuchElementException();
            }
            TariffData.tasksQueueingLock.lock();
            try {
                if (tariffData != TariffData.mTariffData) {
                    throw new ConcurrentModificationException();
                }
                while (modelsTasksIterator.hasNext()) {
                    TariffData$LoadModelsTask task = modelsTasksIterator.next();
                    for (TariffData$QueryEntriesTask queryTask : TariffData$QueryEntriesTask.tasks) {
                        if (queryTask.id == task.id && queryTask.worker != null) {
                            setNextTask(queryTask);
                            return curWorker;
                        }
                    }
                }
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
            // No further match was found, so the iterator ends, but the worker found earlier is
            // still returned.
            setNextTask(null);
            return curWorker;
        }

        private void setNextTask(TariffData$QueryEntriesTask task) {
            curQueryTask = nextQueryTask;
            curWorker = nextWorker;
            if (task != null) {
                nextQueryTask = task;
                nextWorker = nextQueryTask.worker;
            } else {
                modelsTasksIterator = null;
                tariffData = null;
                nextQueryTask = null;
                nextWorker = null;
            }
        }

        @Override
        public void remove() {
            // remove is valid once after each next, because it resets curQueryTask.
            if (curQueryTask == null) {
                throw new IllegalStateException();
            }
            TariffData.tasksQueueingLock.lock();
            try {
                if (tariffData != TariffData.mTariffData) {
                    throw new ConcurrentModificationException();
                }
                // The worker is cleared only if it is still the one returned, so a worker assigned
                // since then is kept.
                if (curQueryTask.worker == curWorker) {
                    curQueryTask.worker = null;
                }
            } finally {
                TariffData.tasksQueueingLock.unlock();
            }
            curWorker = null;
            curQueryTask = null;
        }

    }
