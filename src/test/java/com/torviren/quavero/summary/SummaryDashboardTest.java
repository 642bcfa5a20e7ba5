package com.torviren.quavero.summary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.widget.Spinner;
import android.widget.TextView;

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.SummaryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

/** The dashboard's call, SMS and data cards, from the phone's history, for the chosen range. */
@RunWith(RobolectricTestRunner.class)
public class SummaryDashboardTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", false)
                .putInt("KEY_SPLASH_VERSION", 1).commit();
        PhoneHistory.install();
        long now = System.currentTimeMillis();
        // This billing cycle: 150 s out, 30 s in; 40 days ago: 600 s out.
        PhoneHistory.addCall(context, "+919810012345", now - 60000, 150, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(context, "+919810012345", now - 50000, 30, CallLog.Calls.INCOMING_TYPE);
        PhoneHistory.addCall(context, "+919820012345", now - 40 * DAY, 600, CallLog.Calls.OUTGOING_TYPE);
        // This billing cycle: 2 sent, 1 received; 40 days ago: 4 received.
        PhoneHistory.addSms(context, "+919810012345", now - 30000, 2);
        PhoneHistory.addSms(context, "+919810012345", now - 20000, 2);
        PhoneHistory.addSms(context, "+919810012345", now - 10000, 1);
        for (int i = 0; i < 4; i++) {
            PhoneHistory.addSms(context, "+919820012345", now - 40 * DAY + i, 1);
        }
        // 1 MB sent and 3 MB received on mobile data.
        ShadowTrafficStats.setMobileTxBytes(1 << 20);
        ShadowTrafficStats.setMobileRxBytes(3 << 20);
        ShadowTrafficStats.setTotalTxBytes(1 << 20);
        ShadowTrafficStats.setTotalRxBytes(3 << 20);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowTheUsageOfTheChosenRange() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        // The usage recording runs 30 s after the dashboard shows on mobile data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        settle();

        // The default range is the billing cycle.
        assertEquals("3", text(activity, R.id.callsUsage));
        assertEquals("minutes", text(activity, R.id.durationUnit));
        assertEquals("00:02:30", text(activity, R.id.outgoing));
        assertEquals("3", text(activity, R.id.smsUsage));
        assertEquals("2 messages", text(activity, R.id.sent));
        assertEquals("4", text(activity, R.id.dataUsage));
        assertEquals("MB", text(activity, R.id.dataUnit));
        assertEquals("1.0 MB", text(activity, R.id.uploaded));

        ((Spinner) activity.findViewById(R.id.actionbar_spinner)).setSelection(0);
        settle();
        assertEquals("13", text(activity, R.id.callsUsage));
        assertEquals("7", text(activity, R.id.smsUsage));
        assertEquals("5 messages", text(activity, R.id.received));
    }
}
