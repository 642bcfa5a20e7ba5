/*
 * Snackbar action handler that opens the plans comparison through IntentLauncher for the activity
 * it was created with, passing true.
 */
package com.torviren.quavero.util;

import android.app.Activity;

final class SubscribeClickListener implements com.nispok.snackbar.listeners.ActionClickListener {

    final Activity activity;

    SubscribeClickListener(Activity activity){
        this.activity = activity;
    }

    @Override
    public void onActionClicked(com.nispok.snackbar.Snackbar promptToUse) {
        IntentLauncher.openPlansComparison(activity, true);
    }
}
