/*
 * Branches on the matches of the title query. Restore needs a match and goes on to metadata;
 * backup reuses the first match or creates a new file. If several files share the title, only the
 * first is used.
 */
package com.torviren.quavero.backup;

import com.torviren.quavero.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;

class QueryResultCallback implements ResultCallback<DriveApi.MetadataBufferResult> {

    final BackupRestoreFragment fragment;

    QueryResultCallback(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(DriveApi.MetadataBufferResult result) {
        if (!result.getStatus().isSuccess()) {
            fragment.dismissProgress();
            fragment.showErrorDialog(R.string.label_drive_access_failed,
                    R.string.label_drive_access_failed_msg);
            return;
        }
        int count = result.getMetadataBuffer().getCount();
        if (fragment.syncMode == DriveFile.MODE_READ_ONLY) {
            // No file with the database title means there is nothing to restore, so the flow ends
            // with the no-backup dialog.
            if (count <= 0) {
                fragment.dismissProgress();
                fragment.showErrorDialog(R.string.label_no_backup, R.string.label_no_backup_exist_msg);
            } else {
                /*
                * Restore: use the DriveId of the first match to create a Drive File resource
                * and request its metadata before loading it.
                * */
                DriveId driveId = result.getMetadataBuffer().get(0).getDriveId();
                fragment.driveFile = Drive.DriveApi.getFile(fragment.apiClient, driveId);
                // Restore goes through metadata first so MetadataCallback can reject an empty file
                // and record its modified time before the download.
                fragment.driveFile.getMetadata(fragment.apiClient)
                        .setResultCallback(fragment.metadataCallback);
            }
        } else {
            /*
             * Backup: if a backup file exists, open it directly for writing;
             * otherwise request new contents for a new file.
             * */
            if (count > 0) {
                DriveId driveId = result.getMetadataBuffer().get(0).getDriveId();
                fragment.driveFile = Drive.DriveApi.getFile(fragment.apiClient, driveId);
                // Opening the existing file write-only skips creation; DownloadContentsCallback
                // then starts BackupTask.
                fragment.driveFile.open(fragment.apiClient,
                        fragment.syncMode, null)
                        .setResultCallback(fragment.downloadContentsCallback);
            } else {
                Drive.DriveApi.newDriveContents(fragment.apiClient)
                        .setResultCallback(fragment.newContentsCallback);
            }
        }
        // Every branch above reads the buffer before this point, so it is released only after all
        // reads are done.
        result.getMetadataBuffer().release();
    }
}
