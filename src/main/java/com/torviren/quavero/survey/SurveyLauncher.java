/*
 * Decides on each call whether to offer the survey and, when it is due, shows it as a bottom sheet
 * dialog. State lives in one private preferences file: a launch count, a first-launch time and a
 * shown flag. The shown flag, set by SurveyTakeListener, stops all counting. The cancel and take
 * buttons get listeners writing to that same file.
 */
package com.torviren.quavero.survey;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviren.quavero.R;

public class SurveyLauncher {
  public static void maybeShowSurvey(Activity activity) {
    SharedPreferences preferences = activity
        .getSharedPreferences("com.torviren.quavero.pref_app_survey", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    boolean isAlreadyShown = preferences.getBoolean("com.torviren.quavero.survey_shown", false);
    if (!isAlreadyShown) {
      // Each call counts as one launch; the first call on a fresh file stores 1.
      long launchCount = preferences.getLong("com.torviren.quavero.survey_launch_count", 0) + 1;
      editor.putLong("com.torviren.quavero.survey_launch_count", launchCount);

      editor.commit();

      Long dateFirstLaunch = preferences.getLong("com.torviren.quavero.survey_date_first_launch", 0);
      // A stored 0 means no first launch yet, either fresh or reset by SurveyDismissListener, so
      // the current time starts the three-day wait.
      if (dateFirstLaunch == 0) {
        dateFirstLaunch = System.currentTimeMillis();
        editor.putLong("com.torviren.quavero.survey_date_first_launch", dateFirstLaunch);
      }

      // prompt after at least 6 launches and 3 days since the first launch
      if ((launchCount >= 6)
          && (System.currentTimeMillis()
          >= (dateFirstLaunch + 3 * 24 * 60 * 60 * 1000L))) {
        // Example: with the first launch at time T, the sixth launch at T plus one day shows
        // nothing, while any launch at or after T plus 259,200,000 ms with a count of six or more
        // shows the sheet.
        showSurveyDialog(activity);
      }
      // The second commit saves the first-launch time recorded above.
      editor.commit();
    }
  }

  private static void showSurveyDialog(Activity context) {
    final View bottomSheetView =
        LayoutInflater.from(context).inflate(R.layout.survey_bottom_sheet, null);
    ImageView cancelButton = (ImageView) bottomSheetView.findViewById(R.id.iv_cancel);
    TextView takeSurveyButton = (TextView) bottomSheetView.findViewById(R.id.tv_quick_survey);
    final Dialog dialog = new Dialog(context, R.style.MaterialDialogSheet);
    dialog.setContentView(bottomSheetView);
    // Not cancelable, so back presses and outside taps cannot close it; only the two buttons do.
    dialog.setCancelable(false);
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.getWindow().setGravity(Gravity.BOTTOM);
    dialog.show();

    SharedPreferences preferences = context
        .getSharedPreferences("com.torviren.quavero.pref_app_survey", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();

    cancelButton.setOnClickListener(new SurveyDismissListener(editor, dialog));
    takeSurveyButton.setOnClickListener(new SurveyTakeListener(context, editor, dialog));
  }
}
