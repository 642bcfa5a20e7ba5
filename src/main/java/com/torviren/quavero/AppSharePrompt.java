/*
 * Decides on each call whether to show the share dialog, using the PREF_APP_SHARE preferences that
 * AppShareClickListener writes. It returns early if the user opted out or ShareTimestamp says no
 * share is due. Otherwise it counts this call as a launch and stores the first-launch time once.
 * It shows AppShareDialog once at least ten launches and four days have built up.
 */
package com.torviren.quavero;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.torviren.quavero.util.ShareTimestamp;

public class AppSharePrompt {

    public static void checkAndShowShareDialog(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("com.torviren.quavero.PREF_APP_SHARE",
                0);

        if (sharedPreferences.getBoolean("com.torviren.quavero.SHARE_KEY_DONT_SHOW", false)) {
            return;
        }

        // Calls that return here or above are not counted as launches.
        if (!ShareTimestamp.isShareDue(activity)) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        long launchCount = sharedPreferences.getLong("com.torviren.quavero.SHARE_KEY_lAUNCH_COUNT", 0) + 1;
        editor.putLong("com.torviren.quavero.SHARE_KEY_lAUNCH_COUNT", launchCount);

        // Zero means unset: either the value was never stored or the Later button reset it.
        Long dateFirstLaunch = sharedPreferences.getLong("com.torviren.quavero.SHARE_KEY_DATE_FIRST_LAUNCH", 0);

        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong("com.torviren.quavero.SHARE_KEY_DATE_FIRST_LAUNCH", dateFirstLaunch);
        }

        // Wait at least 10 app launches
        if (launchCount >= 10L) {
            // Show the dialog if at least 4 days have passed since dateFirstLaunch
            if (System.currentTimeMillis() >= (dateFirstLaunch + 345600000L)) {
                // Example: a tenth counted launch two days after the first shows nothing. An
                // eleventh launch four or more days after the first passes both checks and reaches
                // here.
                ShareTimestamp.saveKey(activity, System.currentTimeMillis());
                showShareDialog(activity);
            }
        }

        // The incremented count and the first-launch date are committed even when no dialog is
        // shown, so launches below ten still add up.
        editor.commit();
    }

    private static void showShareDialog(Activity activity) {
        AppShareDialog shareDialogFragment = new AppShareDialog();
        // Needs an AppCompatActivity; any other Activity makes this cast throw ClassCastException.
        shareDialogFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "app_share_dialog");
    }
}
