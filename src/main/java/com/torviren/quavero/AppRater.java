package com.torviren.quavero;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.torviren.quavero.util.ShareTimestamp;

public class AppRater {
    /**
     * Counts launches and shows the rating dialog once enough launches and days have passed.
     */
    public static void showRatingIfDue(final Activity activity) {

        SharedPreferences pref = activity.getSharedPreferences("com.torviren.quavero.PREF_APP_RATER", 0);
        SharedPreferences.Editor editor = pref.edit();

        // Increment launch counter
        long launchCount = pref.getLong("com.torviren.quavero.KEY_lAUNCH_COUNT", 0) + 1;
        // Counted on every call, even when the dialog is suppressed.
        editor.putLong("com.torviren.quavero.KEY_lAUNCH_COUNT", launchCount);
        editor.commit();

        // Check whether it's time to give rating
        if (pref.getBoolean("com.torviren.quavero.KEY_DONT_SHOW", false) || !ShareTimestamp.isShareDue(activity)) {
            return;
        }

        SharedPreferences.Editor date_firstLaunchEditor = pref.edit();

        // Get date of first launch
        Long date_firstLaunch = pref.getLong("com.torviren.quavero.KEY_DATE_FIRST_LAUNCH", 0);

        // Only reached after the checks above, so the three-day wait starts at the first eligible
        // launch, not the first install.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            date_firstLaunchEditor.putLong("com.torviren.quavero.KEY_DATE_FIRST_LAUNCH", date_firstLaunch);
        }

        // Check whether launch requirement of minimum launch times (7) and days (3) has been satisfied
        if (launchCount >= 7L && System.currentTimeMillis() >= date_firstLaunch + 259200000L) {
            // 259200000 ms is 3 × 86,400,000, which is the three days. The show time is recorded
            // before the dialog opens.
            ShareTimestamp.saveKey(activity, System.currentTimeMillis());
            showRatingDialog(activity);
        }
        // Commit all editor changes
        date_firstLaunchEditor.commit();


    }

    private static void showRatingDialog(final Activity activity) {
        AppRateDialog dialog = new AppRateDialog();
        // The activity must be an AppCompatActivity, or this cast throws ClassCastException.
        dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "app_rater_dialog");
    }
}
