/*
 * Copies the app's SQLite database file into Drive contents on a background thread and then
 * commits those contents. onPreExecute puts the progress dialog on a 0 to 100 scale, and
 * doInBackground runs backupDatabase. The byte totals that copyStream publishes arrive in
 * onProgressUpdate, where they become percentages of totalBytes. onPostExecute clears the
 * fragment's saveTask and then either commits the contents through the fragment's API client or
 * dismisses progress and shows a failure dialog.
 */
package com.torviren.quavero.backup;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torviren.quavero.R;
import com.torviren.quavero.database.UsageDatabase;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.ExecutionOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Task to save the contents in the drive file.
 */
class BackupTask extends StreamCopyTask {
    final DownloadContentsCallback owner;
    /**
     * File length taken just before the copy; it is written on the background thread and read on
     * the UI thread as the divisor for progress.
     */
    private long totalBytes;

    BackupTask(DownloadContentsCallback owner, Context ctx, DriveContents res) {
        super(owner.fragment, ctx, res);
        this.owner = owner;
    }

    @Override
    protected void onPreExecute() {
        ProgressDialogFragment dialog = ProgressDialogFragment.findByTag(owner.fragment.getFragmentManager());
        if (dialog != null)
            dialog.setMax(100);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return backupDatabase(params);
    }

    protected void updateProgress(Long... progress) {
        ProgressDialogFragment dialog = ProgressDialogFragment.findByTag(owner.fragment.getFragmentManager());
        if (dialog != null && progress.length != 0)
            dialog.setProgress((int)(progress[0] * 100 / totalBytes));
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onBackupFinished(result);
    }

    protected Boolean backupDatabase(Void... params) {
        Activity activity = owner.fragment.getActivity();
        // A detached fragment ends the backup as failed without opening the database.
        if(activity == null) {
            return false;
        }
        Context context = this.context;
        UsageDatabase helper = UsageDatabase.getInstance(context);
        SQLiteDatabase db = helper.getRawWritableDatabase();
        boolean success = false;
        try {
            try {
                // Android's beginTransaction starts an exclusive transaction, so other writers on
                // this database wait while the file is read, until endTransaction below.
                db.beginTransaction();

                // write contents of file
                OutputStream os = driveResource.getOutputStream();

                File databaseFile = context.getDatabasePath("DATA_USAGE_DATABASE.sqlite");
                totalBytes = databaseFile.length();

                InputStream is = new FileInputStream(databaseFile);
                copyStream(is, os);
                publishProgress();

                db.setTransactionSuccessful();
                // success is set only after copyStream returns, and by then copyStream has closed
                // both streams.
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("BackupRestoreFragment", e.getMessage());
            }
        } catch (Throwable t) {
            // any other failure also ends the backup as failed
            Log.e("BackupRestoreFragment", "Backup failed", t);
        }
        // Runs after both the success and failure paths, so the transaction opened above is ended
        // either way.
        helper.flush();
        db.endTransaction();
        return success;
    }

    protected void onBackupFinished(Boolean result) {
        owner.fragment.saveTask = null;
        if (result) {
            // On success the progress dialog stays up; the commit result goes to the fragment's
            // connectionStatusCallback, with completion notification requested.
            ExecutionOptions executionOptions = new ExecutionOptions.Builder().setNotifyOnCompletion(true).setConflictStrategy(0).build();

            driveResource.commit(owner.fragment.apiClient, null, executionOptions).setResultCallback(owner.fragment.connectionStatusCallback);
        } else {
            owner.fragment.dismissProgress();
            owner.fragment.showErrorDialog(R.string.label_backup_failed, R.string.label_backup_failed_msg);
        }
    }

}
