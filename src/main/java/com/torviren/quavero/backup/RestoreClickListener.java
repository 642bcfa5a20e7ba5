/*
 * Handles the restore button. After the Play services check it sets the shared syncMode to
 * read-only, which every later callback branches on, then starts the Drive chain at once or
 * connects the client first. The tap is logged whether or not the chain starts.
 */
package com.torviren.quavero.backup;

import android.view.View;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;

class RestoreClickListener implements View.OnClickListener {

    final BackupRestoreFragment fragment;

    RestoreClickListener(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.checkPlayServices()) {
            // This must be set before connecting, because onConnected reads syncMode both for the
            // progress text and for every step that follows.
            fragment.syncMode = DriveFile.MODE_READ_ONLY;
            if (fragment.checkConnection()) {
                if (fragment.checkConnection()) {
                    // Same branching as backup: run the chain now if apiClient.isConnected() is true,
                    // otherwise show the -1 progress text and start the client.
                    if (fragment.apiClient.isConnected()) {
                        Drive.DriveApi.requestSync(fragment.apiClient).setResultCallback(fragment.statusCallback);
                        fragment.showProgress(fragment.syncMode);
                    } else {
                        // start async API client
                        fragment.showProgress(-1);
                        fragment.apiClient.connect();
                    }
                }
            }
            // Runs even when the network check failed, as long as Play services are available.
            AnalyticsTracker.logEventWithCategory(fragment.appContext, fragment.appContext.getString(R.string.screen_backup_restore),
                    StatsCategory.Settings.getLabel(), fragment.appContext.getString(R.string.action_restore));
        }
    }
}
