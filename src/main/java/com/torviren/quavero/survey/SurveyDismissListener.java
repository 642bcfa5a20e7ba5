/*
 * Closes the survey sheet when its cancel button is tapped and resets SurveyLauncher's launch
 * count and first-launch date to 0. The survey is then offered again only after a fresh round of
 * launches and days.
 */
package com.torviren.quavero.survey;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class SurveyDismissListener implements View.OnClickListener {
  final SharedPreferences.Editor editor;
  final Dialog dialog;

  SurveyDismissListener(SharedPreferences.Editor editor, Dialog dialog) {
    this.editor = editor;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (editor != null) {
      editor.putLong("com.torviren.quavero.survey_launch_count", 0);
      editor.putLong("com.torviren.quavero.survey_date_first_launch", 0);
      editor.commit();
    }
    dialog.dismiss();
  }
}
