/*
 * Taps rows of the dashboard's drawer and reads the intent each tap starts, mapping fragment
 * screens hosted by FrameActivity to the fragment class they carry. The feedback row is then
 * opened for real and checked to carry a screenshot file with content and to show it; native
 * graphics mode and the fixed screen size give the capture real pixels.
 */
package com.torviren.quavero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.torviren.quavero.backup.BackupRestoreActivity;
import com.torviren.quavero.intro.FeatureListFragment;
import com.torviren.quavero.tariff.subscription.SubscribedOffersActivity;
import com.torviren.quavero.tariff.ui.PlansComparisonFragment;
import com.torviren.quavero.tariff.ui.SearchOffersActivity;
import com.torviren.quavero.util.IntentLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The dashboard's drawer: each entry opens its screen; feedback goes with a screenshot. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryDrawerTest {
    // the plan entries are on where the bills feature is
    @Rule
    public final TestPhone phone = new TestPhone().served("in").pastFirstRun();

    /**
     * Returns the started activity's class name or, when that activity is FrameActivity, the
     * "class_key" extra naming the fragment it hosts; each call consumes one started intent.
     */
    private static String screen(SummaryActivity dashboard, int row) {
        TestPhone.tapDrawer(dashboard, row);
        Intent intent = TestPhone.nextStarted();
        String name = intent.getComponent().getClassName();
        return name.equals(FrameActivity.class.getName()) ? intent.getStringExtra("class_key") : name;
    }

    @Test
    public void entriesOpenTheirScreensAndFeedbackHasTheScreenshot() {
        SummaryActivity dashboard = TestPhone.dashboard();
        assertEquals(PlansComparisonFragment.class.getName(), screen(dashboard, 0));
        assertEquals(SearchOffersActivity.class.getName(), screen(dashboard, 1));
        assertEquals(SubscribedOffersActivity.class.getName(), screen(dashboard, 2));
        assertEquals(FeatureListFragment.class.getName(), screen(dashboard, 4));
        assertEquals(BackupRestoreActivity.class.getName(), screen(dashboard, 5));
        assertEquals(SettingsActivity.class.getName(), screen(dashboard, 7));
        assertEquals(AboutActivity.class.getName(), screen(dashboard, 9));

        TestPhone.tapDrawer(dashboard, 8);
        // Unlike the other rows, feedback is launched so that what arrives in its intent and its
        // preview image can be checked.
        FeedbackActivity feedback = TestPhone.openNext(FeedbackActivity.class);
        Uri screenshot = feedback.getIntent().getParcelableExtra(IntentLauncher.KEY_SCREENSHOT);
        // A non-empty file at the Uri's path shows that the screenshot was written before the
        // screen opened.
        assertTrue(new File(screenshot.getPath()).length() > 0);
        ImageView preview = (ImageView) feedback.findViewById(R.id.screenshot);
        assertTrue(preview.getDrawable().getIntrinsicWidth() > 0);
    }
}
