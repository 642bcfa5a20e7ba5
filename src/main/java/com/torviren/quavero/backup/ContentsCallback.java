/*
 * Backup step taken when no file with the database title exists. Given new empty Drive contents,
 * it creates a file with that title in the Drive root folder and hands the result to
 * CreateFileCallback. A failed contents request ends the backup with an error dialog.
 */
package com.torviren.quavero.backup;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.torviren.quavero.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;

class ContentsCallback implements
        ResultCallback<DriveApi.DriveContentsResult> {

    final BackupRestoreFragment fragment;

    ContentsCallback(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(DriveApi.DriveContentsResult result) {
        if (!result.getStatus().isSuccess()) {
            Log.e(BackupRestoreFragment.TAG, "Unable to create Db file contents.");
            fragment.dismissProgress();
            fragment.showErrorDialog(R.string.label_backup_failed,
                    R.string.label_backup_failed_msg);
            return;
        }
        // New contents available; create the remote DB file with them.
        Log.d(BackupRestoreFragment.TAG, "Db file contents returned.");
        DriveContents contents = result.getDriveContents();
        // Resources are needed below, so when the fragment is detached the chain simply ends here.
        if (fragment.getActivity() == null) {
            return;
        }

        // The MIME type is looked up from the "db" extension in the platform map; if the map has
        // no entry it is null and is passed on as is.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("db");
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(fragment.getResources().getString(R.string.db_full_name))
                .setMimeType(mimeType).build();

        Drive.DriveApi.getRootFolder(fragment.apiClient)
                .createFile(fragment.apiClient, changeSet, contents).setResultCallback(fragment.createFileCallback);
    }
}
