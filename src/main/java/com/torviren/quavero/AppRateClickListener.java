/*
 * Handles the three buttons of the rate dialog by writing to the PREF_APP_RATER preferences and
 * then dismissing the dialog. "Later" sets the launch count and first-launch date back to zero.
 * "No" sets the don't-show flag. "Rate", or any other view, opens the store URI from resources and
 * also sets the don't-show flag.
 */
package com.torviren.quavero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

class AppRateClickListener implements View.OnClickListener {
    final AppRateDialog dialog;

    AppRateClickListener(AppRateDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        SharedPreferences.Editor editor = dialog.getActivity()
                .getSharedPreferences("com.torviren.quavero.PREF_APP_RATER", 0).edit();
        switch (v.getId()) {
            case R.id.later:
                if (editor != null) {
                    editor.putLong("com.torviren.quavero.KEY_lAUNCH_COUNT", 0L);
                    editor.putLong("com.torviren.quavero.KEY_DATE_FIRST_LAUNCH", 0L);
                    editor.commit();
                }
                break;
            case R.id.no:
                if (editor != null) {
                    editor.putBoolean("com.torviren.quavero.KEY_DONT_SHOW", true);
                    editor.commit();
                }
                break;
            case R.id.rate:
            default:
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(dialog
                        .getString(R.string.app_play_store_uri)));
                dialog.startActivity(intent);
                if (editor != null) {
                    editor.putBoolean("com.torviren.quavero.KEY_DONT_SHOW", true);
                    editor.commit();
                }
                break;
        }
        // Runs after every branch, so each button closes the dialog once its preference change is
        // committed.
        dialog.dismiss();
    }
}
