/*
 * Asks the app store in the background whether its version code is higher than the installed one,
 * then offers a yes/no dialog on the main thread whose yes opens the app's store URI. The Boolean
 * returned by doInBackground is what onPostExecute reads. If the package lookup or the store
 * request fails, the result is false, so no dialog appears. The task keeps the activity it was
 * given and uses it for both steps.
 */
package com.torviren.quavero.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.vending.StoreListing;
import com.torviren.quavero.R;

import java.io.IOException;

/**
 * Asks the app store whether a newer version than the installed one is published and, if so,
 * offers its store page; a store that can't be reached offers nothing.
 */
public class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
    private final Activity activity;

    public UpdateCheckTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            // Only a strictly higher store version counts; equal codes give false.
            return StoreListing.newestVersionCode(activity) > installed;
        } catch (PackageManager.NameNotFoundException | IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean newer) {
        // The isFinishing test skips the dialog when the activity is closing by the time the
        // background step ends.
        if (newer && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_update_available)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(activity.getString(R.string.app_play_store_uri))));
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }
}
