/*
 * Handles the Status of writing the backup: it removes the progress dialog, then shows a failure
 * or success dialog. On success it also asks for the Drive file's metadata so MetadataCallback can
 * record its modified time.
 */
package com.torviren.quavero.backup;

import android.util.Log;

import com.torviren.quavero.R;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;

/**
 * The result of previous attempt to save contents to the Drive file.
 */
class BackupResultCallback implements ResultCallback<Status> {
    final BackupRestoreFragment fragment;

    BackupResultCallback(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Status result) {
        fragment.dismissProgress();
        if (!result.isSuccess()) {
            Log.e("BackupRestoreFragment", "Unable to write to Remote DB file.");
            fragment.showErrorDialog(R.string.label_backup_failed, R.string.label_backup_failed_msg);
        } else {
            Log.d("BackupRestoreFragment", "File saved locally.");
            fragment.showErrorDialog(R.string.label_backup_successful, R.string.label_backup_successful_msg);
            // Relies on driveFile having been set by the query or create-file step; in write mode
            // MetadataCallback only stores the time under KEY_TEMP_SYNCED_TIME and does not open
            // the file.
            fragment.driveFile.getMetadata(fragment.apiClient).setResultCallback(fragment.metadataCallback);
        }
    }

}
