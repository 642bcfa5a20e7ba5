package com.torviren.quavero.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The traffic counters start again near 0 when the phone restarts. At shutdown the traffic since
 * the last readings is kept aside; once the phone has booted it is written, and the next readings
 * are measured from 0.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            TotalInternetUsageTable.saveSnapshot(context);
            AppUsageSnapshot.saveUsage(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The apps' totals go first: opening the database records the apps' traffic against
            // them.
            AppUsageStore.clear(context);
            TotalInternetUsageTable.flushUsage(context);
            AppUsageSnapshot.flushPendingUsage(context);
        }
    }
}
