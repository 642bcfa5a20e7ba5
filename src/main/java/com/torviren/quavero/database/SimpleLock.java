/*
 * Provides a non-reentrant lock whose single flag is guarded by this object's monitor. Acquirers
 * wait() while the flag is set, and unlock clears it and wakes one waiter. A thread that locks
 * twice without unlocking blocks itself, any thread may unlock, and conditions are not supported.
 */
package com.torviren.quavero.database;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

class SimpleLock implements Lock {
    private boolean locked;

    @Override
    public synchronized void lock() {
        // Interrupts do not abort lock(); they are recorded and restored once the lock is held.
        boolean interrupted = false;
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        locked = true;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void lockInterruptibly() throws InterruptedException {
        while (locked) {
            wait();
        }
        locked = true;
    }

    @Override
    public synchronized boolean tryLock() {
        if (locked) return false;
        locked = true;
        return true;
    }

    @Override
    public synchronized boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        if (time <= 0) return tryLock();
        if (!locked) {
            locked = true;
            return true;
        }

        long delta = unit.toNanos(time);
        // Early or spurious wakeups recompute the remaining time; with 100 ms requested and a
        // wakeup at 30 ms while the lock is still held, it waits the remaining 70 ms.
        long deadline = System.nanoTime() + delta;
        do {
            TimeUnit.NANOSECONDS.timedWait(this, delta);
            if (!locked) {
                locked = true;
                return true;
            }
            long currentTime = System.nanoTime();
            if (currentTime >= deadline) {
                return false;
            }
            delta = deadline - currentTime;
        } while (true);
    }

    @Override
    public synchronized void unlock() {
        if (!locked) {
            throw new IllegalStateException("unlock() called without acquiring lock");
        }
        locked = false;
        notify();
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException();
    }
}
