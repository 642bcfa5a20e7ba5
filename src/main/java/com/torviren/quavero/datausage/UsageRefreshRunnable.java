/*
 * Starts a new UsageRefreshTask on each run, since an AsyncTask executes only once.
 */
package com.torviren.quavero.datausage;

class UsageRefreshRunnable implements Runnable{

    final DataSummaryFragment fragment;

    UsageRefreshRunnable(DataSummaryFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void run() {
        new UsageRefreshTask(this).execute();
    }
}
