/*
 * Handles the buttons of the share dialog, using the PREF_APP_SHARE file that AppSharePrompt
 * reads. "Later" zeroes the share launch count and first-launch date, so AppSharePrompt needs ten
 * more counted launches and four more days before it can show the dialog again. "No" sets the
 * don't-show flag. "Share", or any other view, opens a chooser for a plain-text message and sets
 * that flag too.
 */
package com.torviren.quavero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

class AppShareClickListener implements View.OnClickListener {
    final AppShareDialog dialog;

    AppShareClickListener(AppShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = dialog.getActivity()
                .getSharedPreferences("com.torviren.quavero.PREF_APP_SHARE", 0).edit();

        switch (v.getId()) {
            case R.id.later:
                if (editor != null) {
                    editor.putLong("com.torviren.quavero.SHARE_KEY_lAUNCH_COUNT", 0L);
                    editor.putLong("com.torviren.quavero.SHARE_KEY_DATE_FIRST_LAUNCH", 0L);
                    editor.commit();
                }
                break;
            case R.id.no:
                if (editor != null) {
                    editor.putBoolean("com.torviren.quavero.SHARE_KEY_DONT_SHOW", true);
                    editor.commit();
                }
                break;
            case R.id.share:
            default:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT,
                        "Find out which phone package suits you best with this incredible app! \n https://play.google.com/store/apps/details?id=com.example.quavero&hl=en");
                // createChooser makes the system show an app picker each time, rather than going
                // straight to a remembered default app.
                dialog.startActivity(Intent.createChooser(share, "Share via"));

                if (editor != null) {
                    editor.putBoolean("com.torviren.quavero.SHARE_KEY_DONT_SHOW", true);
                    editor.commit();
                }
                break;
        }
        // Dismissal follows every branch, including after the chooser activity has been started.
        dialog.dismiss();
    }
}
