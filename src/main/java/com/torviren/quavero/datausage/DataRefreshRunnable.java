package com.torviren.quavero.datausage;

/**
 * DataRefreshRunnable starts a background refresh of the usage data.
 */
class DataRefreshRunnable implements Runnable {

    final ViewAllDataFragment fragment;

    DataRefreshRunnable(ViewAllDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Each run starts a new task, and that task posts the next run.
        new DataRefreshTask(this).execute();
    }
}
