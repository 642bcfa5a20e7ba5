/*
 * Handles the survey sheet's take button. Without a network connection it shows the Wi-Fi dialog
 * and leaves the sheet open. With one, it marks the survey as shown for good, closes the sheet and
 * opens the survey frame.
 */
package com.torviren.quavero.survey;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.NetworkUtils;

final class SurveyTakeListener implements View.OnClickListener {
  final Activity activity;
  final SharedPreferences.Editor editor;
  final Dialog dialog;

  SurveyTakeListener(Activity activity, SharedPreferences.Editor editor, Dialog dialog) {
    this.activity = activity;
    this.editor = editor;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (!NetworkUtils.isConnected(activity.getApplicationContext())) {
      // The cast requires the activity to be a FragmentActivity.
      NetworkUtils.showWifiDialog((FragmentActivity) activity);
    } else {
      if (editor != null) {
        editor.putBoolean("com.torviren.quavero.survey_shown", true);
        editor.commit();
      }
      dialog.dismiss();
      IntentLauncher.openSurveyFrame(activity);
    }
  }
}
