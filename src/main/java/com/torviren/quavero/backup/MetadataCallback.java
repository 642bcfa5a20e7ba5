package com.torviren.quavero.backup;

import android.content.SharedPreferences;
import android.util.Log;

import com.torviren.quavero.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;

/**
 * Restore step between the search and the download.
 */
class MetadataCallback implements ResultCallback<DriveResource.MetadataResult> {

    final BackupRestoreFragment fragment;

    MetadataCallback(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(DriveResource.MetadataResult result) {
        if (!result.getStatus().isSuccess()) {
            fragment.dismissProgress();
            fragment.showErrorDialog(R.string.label_restore_failed,
                    R.string.label_restore_failed_msg);
            return;
        }
        /*
           * if backup exists in drive get the metadata
		   * check if it has any Data inside it. if no show "no backup exitst"
		   * otherwise remember its modified time, create new file resource from the drive file id
		   * from the metadata and download its contents.	 */
        fragment.metadata = result.getMetadata();
        // A value of 0 or below ends the restore with the no-backup dialog, with no download.
        if (fragment.metadata.getFileSize() <= 0) {
            fragment.dismissProgress();
            fragment.showErrorDialog(R.string.label_no_backup,
                    R.string.label_no_backup_exist_msg);
        } else {
            // The backup's modified time is stored only as the temp time; SyncReceiver promotes it
            // to the synced time when a completion status of 0 arrives.
            SharedPreferences prefs = fragment.getPreferences(fragment.appContext);
            prefs.edit().putLong(com.torviren.quavero.backup.BackupRestoreFragment.KEY_TEMP_SYNCED_TIME,
                    fragment.metadata.getModifiedDate().getTime()).commit();
            Log.d(BackupRestoreFragment.TAG, "Meta Data callback");
            // Only the restore branch requests metadata, so on the shown paths this is always
            // true.
            if (fragment.syncMode == DriveFile.MODE_READ_ONLY) {
                DriveId driveId = fragment.metadata.getDriveId();
                fragment.driveFile = Drive.DriveApi.getFile(fragment.apiClient, driveId);
                // Only this open passes the progress listener, so only restores report
                // percentages.
                fragment.driveFile
                        .open(fragment.apiClient,
                                fragment.syncMode, fragment.progressListener)
                        .setResultCallback(fragment.downloadContentsCallback);
            }
        }
    }
}
