package com.torviren.quavero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Job 1: a new install launched from the launcher goes through the welcome screen and the
 * splash (database built, carriers looked up) to the dashboard, and the intro follows 5 s later;
 * the splash offers Retry while the server is down, and Retry works once it is up.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Rule
    public final TestPhone phone = new TestPhone().served("in");
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        long now = System.currentTimeMillis();
        PhoneHistory.addCall(app, "+919810012345", now - 3600000, 120, CallLog.Calls.OUTGOING_TYPE);
        // both on one carrier (Airtel), which the splash takes for a completed lookup as well
        PhoneHistory.addCall(app, "+919810054321", now - 7200000, 60, CallLog.Calls.INCOMING_TYPE);
    }

    @Test
    public void newInstallGoesThroughWelcomeAndSplashToTheDashboardAndTheIntro() throws Exception {
        assertTrue(TestPhone.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).isFinishing());
        Activity welcome = TestPhone.openNext(WelcomeActivity.class);
        welcome.findViewById(R.id.next).performClick();
        assertFalse(prefs.getBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", true));

        assertTrue(TestPhone.openNext(SummaryActivity.class).isFinishing());
        Splash splash = TestPhone.openNext(Splash.class);
        runLoading(splash);
        assertTrue(splash.isFinishing());
        assertFalse(Splash.shouldShowSplash(app));

        Activity dashboard = TestPhone.openNext(SummaryActivity.class);
        assertFalse(dashboard.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashOffersRetryWhileTheServerIsDownAndRetryWorksOnceItIsUp() throws Exception {
        phone.country("pk");
        PhoneHistory.addCall(app, "+923001234567", System.currentTimeMillis() - 600000, 30, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(app, "+923111234567", System.currentTimeMillis() - 500000, 30, CallLog.Calls.OUTGOING_TYPE);
        prefs.edit().putBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", false).commit();
        SettingsActivity.setUserId(app, "user - 1");
        phone.server.stop();

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Pakistani numbers are charged for outgoing calls and sent SMS only
        assertTrue(prefs.getBoolean("outgoing_calls_charge_only", false));
        assertTrue(prefs.getBoolean("sent_sms_charge_only", false));
        runLoading(splash);
        assertTrue(splash.findViewById(R.id.retryButton).isShown());
        assertFalse(splash.isFinishing());

        phone.serve();
        splash.findViewById(R.id.retryButton).performClick();
        runLoading(splash);
        assertTrue(splash.isFinishing());
        assertEquals(SummaryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the loading service the splash started, as the system does, until it reports. */
    private void runLoading(Splash splash) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        while (!Splash.DatabaseLoadingService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(Splash.DatabaseLoadingService.class, intent).create().startCommand(0, 1);
        TestPhone.waitFor(() -> splash.isFinishing() || splash.isLoadFailed());
    }
}
