package com.torviren.quavero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.backup.BackupRestoreActivity;
import com.torviren.quavero.intro.FeatureListFragment;
import com.torviren.quavero.tariff.subscription.SubscribedOffersActivity;
import com.torviren.quavero.tariff.ui.PlansComparisonFragment;
import com.torviren.quavero.tariff.ui.SearchOffersActivity;
import com.torviren.quavero.util.CredentialProvider;
import com.torviren.quavero.util.IntentLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The dashboard's drawer: each entry opens its screen; feedback goes with a screenshot. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryDrawerTest {
    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(new File("stubs/server"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", false)
                .putInt("KEY_SPLASH_VERSION", 1)
                .putString(CredentialProvider.KEY_ROOT_URL, server.getRootUrl()).commit();
        // The plan entries are on where the bills feature is.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        PhoneHistory.install();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent click(SummaryActivity activity, int position) {
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.list_slidermenu);
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String screenOf(Intent intent) {
        String name = intent.getComponent().getClassName();
        return name.equals(FrameActivity.class.getName()) ? intent.getStringExtra("class_key") : name;
    }

    @Test
    public void entriesOpenTheirScreens() {
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(PlansComparisonFragment.class.getName(), screenOf(click(activity, 0)));
        assertEquals(SearchOffersActivity.class.getName(), screenOf(click(activity, 1)));
        assertEquals(SubscribedOffersActivity.class.getName(), screenOf(click(activity, 2)));
        assertEquals(FeatureListFragment.class.getName(), screenOf(click(activity, 4)));
        assertEquals(BackupRestoreActivity.class.getName(), screenOf(click(activity, 5)));
        assertEquals(SettingsActivity.class.getName(), screenOf(click(activity, 7)));
        assertEquals(FeedbackActivity.class.getName(), screenOf(click(activity, 8)));
        assertEquals(AboutActivity.class.getName(), screenOf(click(activity, 9)));
    }

    @Test
    public void feedbackOpensWithTheScreenshot() {
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();

        Intent feedback = click(activity, 8);
        Uri screenshot = feedback.getParcelableExtra(IntentLauncher.KEY_SCREENSHOT);
        assertTrue(new File(screenshot.getPath()).length() > 0);

        Activity screen = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        ImageView preview = (ImageView) screen.findViewById(R.id.screenshot);
        assertNotNull(preview.getDrawable());
        assertTrue(preview.getDrawable().getIntrinsicWidth() > 0);
    }
}
