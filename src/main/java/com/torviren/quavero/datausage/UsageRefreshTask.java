/*
 * Records current usage into TotalInternetUsageTable and InternetUsageTable off the main thread.
 * If the fragment is still attached and started, it then reposts the shared refresh runnable after
 * 10000 ms, so refreshes repeat every ten seconds.
 */
package com.torviren.quavero.datausage;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.torviren.quavero.database.InternetUsageTable;
import com.torviren.quavero.database.TotalInternetUsageTable;

class UsageRefreshTask extends AsyncTask<Void, Void, Void> {

    final UsageRefreshRunnable runnable;

    UsageRefreshTask(UsageRefreshRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        FragmentActivity activity = runnable.fragment.getActivity();
        if (activity != null) {
            TotalInternetUsageTable.recordUsage(activity);
            InternetUsageTable.updateUsage(activity);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Clearing the handler before posting keeps at most one refresh pending. After onStop sets
        // started to false, nothing more is scheduled.
        if (runnable.fragment.getActivity() != null && runnable.fragment.started) {
            runnable.fragment.handler.removeCallbacksAndMessages(null);
            runnable.fragment.handler.postDelayed(runnable.fragment.refreshRunnable, 10000L);
        }
    }
}
