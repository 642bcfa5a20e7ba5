package com.torviren.quavero.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.torviren.quavero.R;

/**
 * Asks the app store whether a newer version than the installed one is published and, if so,
 * offers its store page. The store can't be reached here: newestPublishedVersion stands in for it
 * and knows no version beyond the installed one.
 */
public class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
    private final Activity activity;

    public UpdateCheckTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int installed = installedVersion();
        return newestPublishedVersion(installed) > installed;
    }

    private int installedVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Store stand-in: no version newer than the installed one is known. */
    private int newestPublishedVersion(int installed) {
        return installed;
    }

    @Override
    protected void onPostExecute(Boolean newer) {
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
