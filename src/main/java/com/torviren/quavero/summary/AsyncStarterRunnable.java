/*
 * Each run creates and executes a fresh CleanupTask that holds this runnable, and the task reaches
 * the fragment through it.
 */
package com.torviren.quavero.summary;

class AsyncStarterRunnable implements Runnable {

    final SummaryFragment fragment;

    AsyncStarterRunnable(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final CleanupTask task = new CleanupTask(this);
        task.execute();
    }
}
