/*
 * A background task that records total internet usage for the fragment's activity. Afterwards, on
 * the main thread, it queues the fragment's autoRefreshRunnable to run ten seconds later. Both
 * steps do nothing when the fragment has no activity. Rescheduling also needs the fragment's
 * started flag, so once that flag is cleared this cycle stops.
 */
package com.torviren.quavero.summary;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;

import com.torviren.quavero.database.TotalInternetUsageTable;

class CleanupTask extends AsyncTask<Void, Void, Void> {

    final AsyncStarterRunnable runnable;

    CleanupTask(AsyncStarterRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        cleanDatabase(params);
        return null;
    }

    protected Void cleanDatabase(Void... passed) {
        final FragmentActivity activity = runnable.fragment.getActivity();
        if (activity != null) {
            TotalInternetUsageTable.recordUsage(activity);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
       scheduleNextRefresh(result);
    }

    protected void scheduleNextRefresh(Void result) {
        final FragmentActivity activity = runnable.fragment.getActivity();
        if (activity != null && runnable.fragment.started) {
            // Passing null clears every pending callback and message on that handler, so this path
            // leaves a single refresh queued.
            runnable.fragment.handler.removeCallbacksAndMessages(null);
            runnable.fragment.handler.postDelayed(runnable.fragment.autoRefreshRunnable, DateUtils.SECOND_IN_MILLIS * 10);
        }
    }
}
