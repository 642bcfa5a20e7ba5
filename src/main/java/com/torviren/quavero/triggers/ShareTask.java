/*
 * Prepares a shareable's content URI off the main thread while a progress dialog shows, then opens
 * the share chooser and finishes the owning TriggerHelperActivity. AsyncTask order drives it:
 * onPreExecute shows the dialog, and doInBackground calls prepareUri. onPostExecute then dismisses
 * the dialog and launches the chooser.
 */
package com.torviren.quavero.triggers;

import android.content.Intent;
import android.os.AsyncTask;

import com.torviren.quavero.ProgressDialogFragment;
import com.torviren.quavero.R;
import com.torviren.quavero.share.SharingUtils.Shareable;

import java.io.IOException;

class ShareTask extends AsyncTask<Shareable, Void, Shareable> {
    final TriggerHelperActivity activity;

    ShareTask(TriggerHelperActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Shareable doInBackground(Shareable... params) {
        return prepareShareable(params);
    }

    @Override
    protected void onPostExecute(Shareable s) {
        launchChooser(s);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ProgressDialogFragment.show(activity, "Please wait", "Working...");
    }

    protected Shareable prepareShareable(Shareable... params) {
        // Only the first argument is used, so execute must receive at least one Shareable.
        Shareable s = params[0];
        try {
            s.prepareUri(activity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    protected void launchChooser(Shareable shareable) {
        super.onPostExecute(shareable);
        ProgressDialogFragment.dismiss(activity);
        Intent shareIntent = shareable.buildShareIntent(activity);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.send_to)));
        activity.finish();
    }
}
