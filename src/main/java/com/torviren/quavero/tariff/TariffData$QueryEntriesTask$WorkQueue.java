package com.torviren.quavero.tariff;

import android.os.Build;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * Blocking queue for an executor, backed by the static list of query tasks. Each task holds at
 * most one pending worker, so the queue has no capacity limit and no order of its own. Every
 * method takes tasksQueueingLock.
 */
class TariffData$QueryEntriesTask$WorkQueue extends AbstractQueue<Runnable> implements BlockingQueue<Runnable> {
    private final Condition newTaskCondition = TariffData.tasksQueueingLock.newCondition();
    TariffData$QueryEntriesTask queryTask;

    /**
     * While mTariffData is not set, this falls back to the data being loaded. It may still return
     * null, and every caller checks for that.
     */
    static List<TariffData$LoadModelsTask> getTasks() {
        if (TariffData.mTariffData == null)
            return TariffData$LoadPackagesTask.tempTariffData.tasks;
        else
            return TariffData.mTariffData.tasks;
    }

    @Override
    public boolean offer(Runnable o) {
        TariffData.tasksQueueingLock.lock();
        try {
            // Overwrites any worker already pending for queryTask, so only the latest one offered
            // for this task can run. It always accepts, which matches remainingCapacity().
            queryTask.worker = o;
            // Wakes one thread waiting in take() or in the timed poll().
            newTaskCondition.signal();
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return true;
    }

    @Override
    public void put(Runnable o) throws InterruptedException {
        TariffData.tasksQueueingLock.lockInterruptibly();
        try {
            queryTask.worker = o;
            newTaskCondition.signal();
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    @Override
    public boolean offer(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
        // Never has to wait for space, so the timeout is not used.
        put(o);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        if (!(o instanceof Runnable))
            return false;
        TariffData.tasksQueueingLock.lock();
        try {
            // Matches by identity and searches every task, whether or not a load task has its id.
            for (TariffData$QueryEntriesTask task : TariffData$QueryEntriesTask.tasks)
                if (task.worker == o) {
                    task.worker = null;
                    return true;
                }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return false;
    }

    @Override
    public Runnable poll() {
        TariffData.tasksQueueingLock.lock();
        try {
            // Hands out a worker only when a load task in the current list has the same id. The
            // order follows that list, not the order of offer().
            List<TariffData$LoadModelsTask> tasks = getTasks();
            if (tasks != null)
                for (TariffData$LoadModelsTask loadTask : tasks)
                    for (TariffData$QueryEntriesTask task : TariffData$QueryEntriesTask.tasks)
                        if (task.id == loadTask.id && task.worker != null) {
                            Runnable result = task.worker;
                            task.worker = null;
                            return result;
                        }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return null;
    }

    @Override
    public Runnable take() throws InterruptedException {
        // poll() locks again while this lock is held, so the lock must be reentrant.
        TariffData.tasksQueueingLock.lockInterruptibly();
        try {
            //noinspection InfiniteLoopStatement
            while (true) {
                Runnable result = poll();
                if (result != null)
                    return result;
                try {
                    newTaskCondition.await();
                } catch (InterruptedException ex) {
                    // If this thread was signalled and then interrupted, that signal would be
                    // lost. Passing it on lets another waiting thread take the worker. This is
                    // done only below API 14.
                    if (Build.VERSION.SDK_INT < 14)
                        newTaskCondition.signal();
                    throw ex;
                }
            }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    @Override
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        timeout = unit.toNanos(timeout);
        TariffData.tasksQueueingLock.lockInterruptibly();
        try {
            //noinspection InfiniteLoopStatement
            while (true) {
                Runnable result = poll();
                if (result != null)
                    return result;
                // awaitNanos returns the time left. For a 2 s wait (2_000_000_000 ns), waking
                // after 0.5 s leaves about 1_500_000_000. Zero or less means the wait ran out.
                if (timeout <= 0)
                    return null;
                try {
                    timeout = newTaskCondition.awaitNanos(timeout);
                } catch (InterruptedException ex) {
                    if (Build.VERSION.SDK_INT < 14)
                        newTaskCondition.signal();
                    throw ex;
                }
            }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    @Override
    public int drainTo(Collection<? super Runnable> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super Runnable> c, int maxElements) {
        // Draining into itself is refused, as the BlockingQueue contract requires.
        if (c == this)
            throw new IllegalArgumentException();
        // Returns before taking the lock, and nothing is removed.
        if (maxElements <= 0)
            return 0;
        int result = 0;
        TariffData.tasksQueueingLock.lock();
        try {
            List<TariffData$LoadModelsTask> tasks = getTasks();
            if (tasks != null)
                for (TariffData$LoadModelsTask loadTask : tasks)
                    for (TariffData$QueryEntriesTask task : TariffData$QueryEntriesTask.tasks)
                        if (task.id == loadTask.id && task.worker != null) {
                            c.add(task.worker);
                            task.worker = null; // only the worker is taken, the task itself stays in the list
                            if (++result >= maxElements)
                                return result;
                        }
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return result;
    }

    @Override
    public void clear() {
        TariffData.tasksQueueingLock.lock();
        try {
            // Clears the workers of every task, including ones poll() would skip.
            for (TariffData$QueryEntriesTask task : TariffData$QueryEntriesTask.tasks)
                task.worker = null;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    @Override
    public Runnable peek() {
        TariffData.tasksQueueingLock.lock();
        try {
            List<TariffData$LoadModelsTask> tasks = getTasks();
            if (tasks != null)
                for (TariffData$LoadModelsTask loadTask : tasks)
                    for (TariffData$QueryEntriesTask task : TariffData$QueryEntriesTask.tasks)
                        if (task.id == loadTask.id && task.worker != null)
                            return task.worker;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return null;
    }

    @Override
    public boolean contains(Object o) {
        if (!(o instanceof Runnable))
            return false;
        TariffData.tasksQueueingLock.lock();
        try {
            for (TariffData$QueryEntriesTask task : TariffData$QueryEntriesTask.tasks)
                if (task.worker == o)
                    return true;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        TariffData.tasksQueueingLock.lock();
        try {
            // Like size() and contains(), this looks at every task, so it can report workers that
            // poll() and peek() never return.
            for (TariffData$QueryEntriesTask task : TariffData$QueryEntriesTask.tasks)
                if (task.worker != null)
                    return false;
            return true;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
    }

    @Override
    public int size() {
        int result = 0;
        TariffData.tasksQueueingLock.lock();
        try {
            for (TariffData$QueryEntriesTask task : TariffData$QueryEntriesTask.tasks)
                if (task.worker != null)
                    ++result;
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return result;
    }

    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Object[] toArray() {
        return toArrayList().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return toArrayList().toArray(a);
    }

    private ArrayList<Runnable> toArrayList() {
        // The snapshot is taken under the lock; the array is built from it after unlocking.
        ArrayList<Runnable> result = new ArrayList<>();
        TariffData.tasksQueueingLock.lock();
        try {
            List<TariffData$LoadModelsTask> tasks = getTasks();
            if (tasks != null)
                for (TariffData$LoadModelsTask loadTask : tasks)
                    for (TariffData$QueryEntriesTask task : TariffData$QueryEntriesTask.tasks)
                        if (task.id == loadTask.id && task.worker != null)
                            result.add(task.worker);
        } finally {
            TariffData.tasksQueueingLock.unlock();
        }
        return result;
    }

    @Override
    public Iterator<Runnable> iterator() {
        return new TariffData$QueryEntriesTask$WorkQueue$Itr();
    }
}
