package com.torviren.quavero.summary;

import static com.torviren.quavero.TestPhone.text;
import static com.torviren.quavero.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.provider.CallLog;
import android.widget.Spinner;

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.TestPhone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

/** The dashboard's call, SMS and data cards, from the phone's history, for the chosen range. */
@RunWith(RobolectricTestRunner.class)
public class SummaryDashboardTest {
    private static final long DAY = 24 * 3600 * 1000L;
    @Rule
    public final TestPhone phone = new TestPhone().pastFirstRun();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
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

    @Test
    public void cardsShowTheUsageOfTheChosenRange() throws Exception {
        Activity activity = TestPhone.dashboard();
        // The usage recording runs 30 s after the dashboard shows on mobile data.
        // The default range is the billing cycle.
        waitFor(() -> "4".equals(text(activity, R.id.dataUsage)) && "3".equals(text(activity, R.id.callsUsage))
                && "3".equals(text(activity, R.id.smsUsage)));
        assertEquals("minutes", text(activity, R.id.durationUnit));
        assertEquals("00:02:30", text(activity, R.id.outgoing));
        assertEquals("2 messages", text(activity, R.id.sent));
        assertEquals("MB", text(activity, R.id.dataUnit));
        assertEquals("1.0 MB", text(activity, R.id.uploaded));

        ((Spinner) activity.findViewById(R.id.actionbar_spinner)).setSelection(0);
        waitFor(() -> "13".equals(text(activity, R.id.callsUsage)) && "7".equals(text(activity, R.id.smsUsage)));
        assertEquals("5 messages", text(activity, R.id.received));
    }
}
