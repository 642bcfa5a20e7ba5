/*
 * Runs first after connection. Once requestSync succeeds, it queries Drive for files with the
 * database title and passes the matches to QueryResultCallback; a failed sync ends either flow
 * with the drive-access error.
 */
package com.torviren.quavero.backup;

import android.util.Log;

import com.torviren.quavero.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

class SyncStatusCallback implements ResultCallback<Status> {

    final BackupRestoreFragment fragment;

    SyncStatusCallback(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Status status) {
        if (!status.isSuccess()) {
            Log.e(BackupRestoreFragment.TAG, "Unable to sync.");
            fragment.dismissProgress();
            fragment.showErrorDialog(R.string.label_drive_access_failed,
                    R.string.label_drive_access_failed_msg);
            return;
        }
        // getResources needs an attached activity, so a detached fragment ends the chain here.
        if (fragment.getActivity() == null) {
            return;
        }
        // ContentsCallback gives new files this same title, which is how a later backup or restore
        // finds them.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(
                        SearchableField.TITLE,
                        fragment.getResources().getString(R.string.db_full_name))).build();
        // query Drive for the backup file by the database name.
        Drive.DriveApi.query(fragment.apiClient, query)
                .setResultCallback(fragment.queryCallback);
    }
}
