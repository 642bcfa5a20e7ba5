/*
 * Runs one usage refresh off the main thread, updating the per-app and total usage tables through
 * the hosting activity. Back on the main thread it reposts the fragment's refreshRunnable 10
 * seconds later, but only while the fragment is attached and started, so together with
 * DataRefreshRunnable it forms a repeating loop.
 */
package com.torviren.quavero.datausage;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.torviren.quavero.database.InternetUsageTable;
import com.torviren.quavero.database.TotalInternetUsageTable;

class DataRefreshTask extends AsyncTask<Void, Void, Void> {

    final DataRefreshRunnable runner;

    DataRefreshTask(DataRefreshRunnable runner) {
        this.runner = runner;
    }

    @Override
    protected Void doInBackground(Void... aVoid) {
        FragmentActivity hostingActivity = runner.fragment.getActivity();
        if (hostingActivity != null) {
            InternetUsageTable.refreshUsage(hostingActivity);
            TotalInternetUsageTable.recordUsage(hostingActivity);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // schedule the next refresh while the fragment is still started
        if (runner.fragment.getActivity() != null && runner.fragment.isStarted) {
            // Clearing the shared handler first keeps just one refresh pending, even if
            // scheduleRefresh had already queued one.
            runner.fragment.handler.removeCallbacksAndMessages(null);
            runner.fragment.handler.postDelayed(runner.fragment.refreshRunnable,
                    10000L);
        }
    }
}
