/*
 * Seeds the launch counters that the dashboard's rate and share prompts read, starts the dashboard
 * once per case, and looks in its fragment manager for the prompt's dialog tag. Each
 * TestPhone.dashboard() call is one more launch, so a stored count is the number of launches
 * before that start.
 */
package com.torviren.quavero;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rate and share prompts of the dashboard's start: shown when due, not before. */
@RunWith(RobolectricTestRunner.class)
public class AppPromptsTest {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; the long factor keeps products such as 5 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    @Rule
    public final TestPhone phone = new TestPhone().pastFirstRun();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes both values under "com.torviren.quavero." + prefix + name; for example, prefix "KEY_"
     * gives "com.torviren.quavero.KEY_DATE_FIRST_LAUNCH". commit() writes synchronously, so the
     * next start reads them.
     */
    private void launched(String file, String prefix, long launches, long firstLaunch) {
        context.getSharedPreferences(file, 0).edit()
                .putLong("com.torviren.quavero." + prefix + "lAUNCH_COUNT", launches)
                .putLong("com.torviren.quavero." + prefix + "DATE_FIRST_LAUNCH", firstLaunch).commit();
    }

    @Test
    public void rateShowsOnTheSeventhLaunchAfterThreeDays() {
        // Sixth launch, four days after the first: not yet.
        launched("com.torviren.quavero.PREF_APP_RATER", "KEY_", 5, System.currentTimeMillis() - 4 * DAY);
        assertNull(TestPhone.dashboard().getSupportFragmentManager().findFragmentByTag("app_rater_dialog"));
        // Seventh launch, but only a day after the first: not yet.
        launched("com.torviren.quavero.PREF_APP_RATER", "KEY_", 6, System.currentTimeMillis() - DAY);
        assertNull(TestPhone.dashboard().getSupportFragmentManager().findFragmentByTag("app_rater_dialog"));

        launched("com.torviren.quavero.PREF_APP_RATER", "KEY_", 6, System.currentTimeMillis() - 4 * DAY);
        assertNotNull(TestPhone.dashboard().getSupportFragmentManager().findFragmentByTag("app_rater_dialog"));
    }

    @Test
    public void shareShowsOnTheTenthLaunchAfterFourDays() {
        // Turns the rate prompt off, so that the launches here can bring only the share prompt.
        context.getSharedPreferences("com.torviren.quavero.PREF_APP_RATER", 0).edit()
                .putBoolean("com.torviren.quavero.KEY_DONT_SHOW", true).commit();
        launched("com.torviren.quavero.PREF_APP_SHARE", "SHARE_KEY_", 8, System.currentTimeMillis() - 5 * DAY);
        assertNull(TestPhone.dashboard().getSupportFragmentManager().findFragmentByTag("app_share_dialog"));

        // The stored count of 8 made the previous start the ninth launch, so this one is the
        // tenth.
        SummaryActivity activity = TestPhone.dashboard();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("app_share_dialog"));
        // Once shown, no prompt comes again within a day.
        launched("com.torviren.quavero.PREF_APP_SHARE", "SHARE_KEY_", 20, System.currentTimeMillis() - 5 * DAY);
        assertNull(TestPhone.dashboard().getSupportFragmentManager().findFragmentByTag("app_share_dialog"));
    }
}
