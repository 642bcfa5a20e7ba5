package com.torviren.quavero.backup;

import android.view.View;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;

/**
 * Starts a backup. syncMode must be WRITE_ONLY before any callback reads it.
 */
class BackupClickListener implements View.OnClickListener {

    final BackupRestoreFragment fragment;

    BackupClickListener(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.checkPlayServices()) {
            fragment.syncMode = DriveFile.MODE_WRITE_ONLY;
            if (fragment.checkConnection()) {
                // If apiClient.isConnected() is true, the chain starts at once. Otherwise the -1 progress
                // text shows, the client is started, and the fragment's onConnected begins the same
                // chain.
                if (fragment.apiClient.isConnected()) {
                    Drive.DriveApi.requestSync(fragment.apiClient).setResultCallback(fragment.statusCallback);
                    fragment.showProgress(fragment.syncMode);
                } else {
                    // start async API client
                    fragment.showProgress(-1);
                    fragment.apiClient.connect();
                }
            }
            // Logged on every click that passes the Play services check, even when offline.
            AnalyticsTracker.logEventWithCategory(fragment.getActivity(), fragment.appContext.getString(R.string.screen_backup_restore),
                    StatsCategory.Settings.getLabel(), fragment.appContext.getString(R.string.action_backup));
        }
    }
}
