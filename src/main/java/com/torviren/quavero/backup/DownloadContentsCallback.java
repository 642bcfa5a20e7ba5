package com.torviren.quavero.backup;

import android.content.Context;
import android.util.Log;

import com.torviren.quavero.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;

/**
 * Last Drive step of both flows: starts RestoreTask or BackupTask according to the mode the
 * contents were opened in.
 */
class DownloadContentsCallback implements
        ResultCallback<DriveApi.DriveContentsResult> {

    final BackupRestoreFragment fragment;
    /** Set while the one retry of a failed open is under way. */
    private boolean retried;

    DownloadContentsCallback(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(DriveApi.DriveContentsResult result) {
        // On a first failure the file is reopened once with this same callback; the progress
        // listener is not passed on the retry. A second failure ends the flow with an error.
        if (!result.getStatus().isSuccess()) {
            Log.e(BackupRestoreFragment.TAG, "Unable to load Remote Db file data.");
            if (!retried) {
                // try opening the file again
                retried = true;
                fragment.driveFile
                        .open(fragment.apiClient,
                                fragment.syncMode, null)
                        .setResultCallback(fragment.downloadContentsCallback);
                return;
            }
            retried = false;
            fragment.dismissProgress();
            if (fragment.syncMode == DriveFile.MODE_READ_ONLY) {
                fragment.showErrorDialog(R.string.label_restore_failed, R.string.label_restore_failed_msg);
            } else {
                fragment.showErrorDialog(R.string.label_backup_failed, R.string.label_backup_failed_msg);
            }
            return;
        }
        retried = false;
        DriveContents contents = result.getDriveContents();
        if (fragment.getActivity() == null) {
            return;
        }
        // get application context
        Context context = fragment.getActivity()
                .getApplicationContext();
        // The mode comes from the contents, not from syncMode; any other mode starts nothing.
        switch (contents.getMode()) {
            case DriveFile.MODE_READ_ONLY:
                // The tasks are stored on the fragment so onDestroyView can cancel them.
                fragment.loadTask = new RestoreTask(this, context, contents);
                fragment.loadTask.execute();
                break;
            case DriveFile.MODE_WRITE_ONLY:
                Log.d(BackupRestoreFragment.TAG, "Saving file.");
                fragment.saveTask = new BackupTask(this, context, contents);
                fragment.saveTask.execute();
                break;
        }
    }
}
