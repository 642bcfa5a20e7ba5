/*
 * Receives the fragment's two local broadcast actions and turns their integer "status" extra into
 * UI or notifications. For "drive-completion-event", status 0 promotes the pending Drive modified
 * time to the confirmed synced time and shows it. Statuses 1 and 2 report a sync failure as a
 * dialog or, with no activity or view, as a notification. For "back-restore-event" it posts a
 * restore success or failure notification. Any other status, including the -1 default for a
 * missing extra, does nothing.
 */
package com.torviren.quavero.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.torviren.quavero.R;
import com.torviren.quavero.triggers.NotificationData;
import com.torviren.quavero.util.MiscUtils;

class SyncReceiver extends BroadcastReceiver {

    final BackupRestoreFragment fragment;

    SyncReceiver(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals("drive-completion-event")) {
            int status = intent.getIntExtra("status", -1);
            FragmentActivity activity = fragment.getActivity();
            View currentView = fragment.getView();
            NotificationData notificationData;
            switch (status) {
                case 0:
                    Log.d(BackupRestoreFragment.TAG, "success");
                    // Copies KEY_TEMP_SYNCED_TIME, written by MetadataCallback, into
                    // KEY_SYNCED_TIME; a value of 0 or less is stored but not displayed.
                    fragment.saveSyncedTime(context);
                    long syncedTime = fragment.getSyncedTime(context);
                    // The retained fragment can outlive its view. The preference update above
                    // happens either way, and onViewCreated shows the time the next time the view
                    // is built.
                    if (activity != null && currentView != null) {
                        Log.d(BackupRestoreFragment.TAG, "acivity and view not null");
                        if (syncedTime > 0) {
                            fragment.showSyncedTime(currentView, syncedTime);
                        }
                    }
                    break;
                case 1:
                case 2:
                    Log.d(BackupRestoreFragment.TAG, "failed");
                    // Dialogs need an attached fragment; otherwise the failure appears as a
                    // notification with no tap action, since stackBuilder is null.
                    if (activity != null && currentView != null) {
                        fragment.showErrorDialog(R.string.label_backup_synced_fail,
                                R.string.label_backup_synced_fail_msg);
                    }else{
                        // the fragment may be detached here, so read the strings from the context
                        notificationData = new NotificationData(null, context.
                                getString(R.string.label_backup_synced_fail), context.
                                getString(R.string.label_backup_synced_fail_msg), null,
                                null);

                        BackupRestoreFragment.showNotification(MiscUtils.hashOf(new Object[]{BackupRestoreFragment.TAG}), context, notificationData,
                                null);
                    }
                    break;
            }
        } else if (action.equals("back-restore-event")) {
            int status = intent.getIntExtra("status", -1);
            NotificationData notificationData;
            switch (status) {
                // Here 1 means success and 0 means failure, the reverse of the completion event's
                // numbering above.
                case 1:
                    notificationData = new NotificationData(null, context.getResources()
                            .getString(R.string.label_restore_successful), context.
                            getResources().getString(R.string.label_restore_success_msg), null, null);
                    BackupRestoreFragment.showNotification(MiscUtils.hashOf(new Object[]{BackupRestoreFragment.TAG}), context, notificationData, null);
                    break;
                case 0:
                    notificationData = new NotificationData(null, context.getResources()
                            .getString(R.string.label_restore_failed), context.
                            getResources().getString(R.string.label_restore_failed_msg), null, null);
                    BackupRestoreFragment.showNotification(MiscUtils.hashOf(new Object[]{BackupRestoreFragment.TAG}), context, notificationData, null);
                    break;
            }
        }
    }
}
