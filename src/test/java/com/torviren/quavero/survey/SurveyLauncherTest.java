/*
 * One Robolectric test drives SurveyLauncher.maybeShowSurvey against a bare AppCompatActivity,
 * counting each call as a launch and editing the survey's private preferences file to move the
 * first launch back. It checks the whole order: five launches show nothing, a sixth after three
 * days shows a sheet, tapping it marks the survey shown and opens the survey page, and a later
 * call adds no new dialog.
 */
package com.torviren.quavero.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The survey prompt the dashboard asks for on each launch, and the survey page it opens. */
@RunWith(RobolectricTestRunner.class)
public class SurveyLauncherTest {

    @Test
    public void surveyShowsOnTheSixthLaunchAfterThreeDaysAndOpensItsPage() {
        // maybeShowSurvey takes an activity to host the sheet, so a plain one set up through its
        // lifecycle is used.
        AppCompatActivity dashboard = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SharedPreferences prefs = dashboard.getSharedPreferences("com.torviren.quavero.pref_app_survey",
                Context.MODE_PRIVATE);
        for (int launch = 1; launch <= 5; launch++) {
            SurveyLauncher.maybeShowSurvey(dashboard);
        }
        // Five launches within the same moment show nothing, although the first one recorded the
        // first-launch time read below.
        assertNull(ShadowDialog.getLatestDialog());
        // the first launch was three days ago
        long firstLaunch = prefs.getLong("com.torviren.quavero.survey_date_first_launch", 0);
        // Moving the stored time back 259,200,000 ms (three days) meets the delay without waiting;
        // commit() writes before the next call reads it.
        prefs.edit().putLong("com.torviren.quavero.survey_date_first_launch", firstLaunch - 3 * 24 * 3600 * 1000L).commit();

        SurveyLauncher.maybeShowSurvey(dashboard);
        // The latest dialog is the sheet only if this sixth call created one.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());

        sheet.findViewById(R.id.tv_quick_survey).performClick();
        // Runs what the tap posted, so the dismissal and the activity start have happened before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        assertTrue(prefs.getBoolean("com.torviren.quavero.survey_shown", false));
        // The tap must have started FrameActivity, which TestPhone.openNext builds from the
        // started intent.
        AppCompatActivity page = TestPhone.openNext(FrameActivity.class);
        assertEquals(page.getString(R.string.quick_survey), page.getSupportActionBar().getTitle());
        // The page's WebView must have been asked to load the survey address.
        String url = shadowOf((WebView) page.findViewById(R.id.wv_survey)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://docs.google.com/"));

        // once taken, the survey is not offered again
        SurveyLauncher.maybeShowSurvey(dashboard);
        // The latest dialog is still the earlier sheet, so this call created none.
        assertEquals(sheet, ShadowDialog.getLatestDialog());
    }
}
