/*
 * Downloads a database file from Drive contents to a temporary local file, then merges its tables
 * into the app's database on a background thread. Byte totals from copyStream become percentages
 * of the Drive metadata's file size, and at 100 the dialog turns indeterminate while copyTables
 * runs. When the fragment reports the data as already synced, nothing is downloaded and the task
 * returns false. A successful merge clears cursor and tariff caches, marks saved bills obsolete
 * and records the sync time. onRestoreFinished then picks the dialog to show from the result and
 * the sync state.
 */
package com.torviren.quavero.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torviren.quavero.R;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.util.CursorCache;
import com.google.android.gms.drive.DriveContents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Task to load the contents from the drive file.
 */
class RestoreTask extends StreamCopyTask {
    final DownloadContentsCallback owner;

    RestoreTask(DownloadContentsCallback owner, Context ctx, DriveContents res) {
        super(owner.fragment, ctx, res);
        this.owner = owner;
    }

    @Override
    protected void onPreExecute() {
        ProgressDialogFragment dialog = ProgressDialogFragment.findByTag(owner.fragment.getFragmentManager());
        if (dialog != null) {
            dialog.setMessage(owner.fragment.getResources().getString(R.string.label_copying_data)); // Copying data from drive cloud to device
            dialog.setMax(100);

        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return restoreDatabase(params);
    }

    protected void updateProgress(Long... progress) {
        ProgressDialogFragment dialog = ProgressDialogFragment.findByTag(owner.fragment.getFragmentManager());
        if (dialog != null && progress.length != 0) {
            // The divisor is the size from the Drive metadata, not a local length: 3072 of 4096
            // bytes gives 75.
            int percProgress = (int)(progress[0] * 100 / owner.fragment.metadata.getFileSize());
            dialog.setProgress(percProgress);
            // Once the whole file has arrived, only the table copy remains and it reports no
            // bytes, so the bar turns indeterminate with its labels hidden.
            if (percProgress >= 100) {
                dialog.setMessage(owner.fragment.getResources().getString(R.string.label_adding_data)); // Adding data to database
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    dialog.setProgressFormats(null, null);
                }
                dialog.setIndeterminate(true);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onRestoreFinished(result);
    }

    protected Boolean restoreDatabase(Void... params) {
        Activity activity = owner.fragment.getActivity();
        // A detached fragment ends the restore as false before any database work.
        if(activity == null) {
            return false;
        }
        Context context = this.context;
        UsageDatabase helper = UsageDatabase.getInstance(context);
        SQLiteDatabase sqLiteDatabaseTo = helper.getRawWritableDatabase();
        SQLiteDatabase sqLiteDatabaseFrom  = null;
        boolean restored = false;
        try {
            try {
                // Writes made by copyTables stay in this transaction and are kept only if
                // setTransactionSuccessful is reached before endTransaction.
                sqLiteDatabaseTo.beginTransaction();

                // When already synced, restored stays false and onRestoreFinished shows the
                // already-synced dialog.
                if(!owner.fragment.isSynced(context)) {
                    // database file
                    InputStream is = driveResource.getInputStream();


                    File destinationFile = new File(UsageDatabase.getDatabasePath(context));
                    // createNewFile returns false for an existing file, so the exists check below
                    // accepts both a new file and a leftover one; copyStream closes both streams.
                    destinationFile.createNewFile();

                    if(destinationFile.exists()) {
                        OutputStream os = new FileOutputStream(destinationFile);
                        copyStream(is, os);
                    } else {
                        throw new IOException();
                    }

                    // The downloaded file is opened as a separate database so that copyTables can
                    // read from it into the helper's database.
                    sqLiteDatabaseFrom = UsageDatabase.openDatabase(context);
                    sqLiteDatabaseFrom.beginTransaction();
                    helper.copyTables(sqLiteDatabaseFrom);


                    // Both transactions are marked successful only after copyTables has returned
                    // without an exception.
                    sqLiteDatabaseTo.setTransactionSuccessful();
                    sqLiteDatabaseFrom.setTransactionSuccessful();
                    Log.d("BackupRestoreFragment", "Restore successful");
                    restored = true;
                }
            } catch (Exception exception) {
                Log.d("BackupRestoreFragment", exception.getMessage());
                exception.printStackTrace();
            }
        } catch (Throwable throwable) {
            // any other failure also ends the restore as failed
            Log.e("BackupRestoreFragment", "Restore failed", throwable);
        }

        // Caches are reset only after a successful merge, so they are rebuilt from the restored
        // data.
        if(restored) {
            CursorCache.clearCursors();
            TariffData.shutdownAndClearCachesSafely(context);
            // invalidate already saved bills.
            TariffData.savedBillsObsoleted(context);

            owner.fragment.saveSyncedTime(context);
        }
        // A cancelled AsyncTask never runs onPostExecute, so listeners learn the outcome from this
        // local broadcast: status 1 for restored, 0 otherwise.
        if(isCancelled()) {
            Intent intent = new Intent("back-restore-event");
            intent.putExtra("status", restored ? 1 : 0);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        // The downloaded database is closed before its file is deleted, and the deletion happens
        // whether or not the restore worked.
        if(sqLiteDatabaseFrom != null)
            sqLiteDatabaseFrom.close();
        UsageDatabase.deleteDatabase(context);
        helper.flush();
        // Commits the merged tables if setTransactionSuccessful ran, and otherwise rolls them
        // back.
        sqLiteDatabaseTo.endTransaction();
        return restored;
    }

    protected void onRestoreFinished(Boolean result) {
        // Clearing loadTask marks that no restore is running, before any dialog is shown.
        owner.fragment.loadTask = null;
        owner.fragment.dismissProgress();
        if (result) {
            Context context = this.context;
            owner.fragment.showErrorDialog(R.string.label_restore_successful, R.string.label_restore_success_msg);
            long epochTime = owner.fragment.getSyncedTime(context);
            // A stored sync time of 0 or less is not shown.
            if(epochTime > 0)
                owner.fragment.showSyncedTime(owner.fragment.getView(), epochTime);

        } else {
            // isSynced is checked again to tell a skipped restore from a failed one.
            if(owner.fragment.isSynced(context)) {
                owner.fragment.showErrorDialog(R.string.label_already_synced, R.string.lable_already_synced_msg);
            } else
                owner.fragment.showErrorDialog(R.string.label_restore_failed, R.string.label_restore_failed_msg);

        }
    }


}
