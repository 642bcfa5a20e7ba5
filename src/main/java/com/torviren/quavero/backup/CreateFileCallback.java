/*
 * Receives the newly created backup file, stores it in driveFile and opens it with syncMode, which
 * is write-only on this path, so that DownloadContentsCallback starts the backup task. A failure
 * ends the backup with an error dialog.
 */
package com.torviren.quavero.backup;

import android.util.Log;

import com.torviren.quavero.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveFolder;

class CreateFileCallback implements
        ResultCallback<DriveFolder.DriveFileResult> {

    final BackupRestoreFragment fragment;

    CreateFileCallback(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(DriveFolder.DriveFileResult result) {
        if (!result.getStatus().isSuccess()) {
            Log.e(BackupRestoreFragment.TAG, "Unable to create remote DB file.");
            fragment.dismissProgress();
            fragment.showErrorDialog(R.string.label_backup_failed,
                    R.string.label_backup_failed_msg);
            return;
        }
        Log.d(BackupRestoreFragment.TAG, "Remote DB  file returned.");
        // remote DB file available; open it for writing.
        fragment.driveFile = result.getDriveFile();
        fragment.driveFile
                .open(fragment.apiClient,
                        fragment.syncMode, null)
                .setResultCallback(fragment.downloadContentsCallback);
    }
}
