package com.torviren.quavero.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.CallLog;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.database.StdCode;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.billentries.BillEntryData;
import com.torviren.quavero.tariff.limiters.ValueLimiter;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The bills count the calls of each billing cycle of the period, each call at its rate. */
@RunWith(RobolectricTestRunner.class)
public class TariffBillsTest {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    @Rule
    public final TestPhone phone = new TestPhone().served("in");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void threeMonthBillsCountTheCallsOfEachCycle() throws Exception {
        long cycleStart = DataRange.getBillingCycleCalendar(context).getTimeInMillis();
        // two cycles back: 30000 minutes, for which the postpaid plan's rental with 300 free
        // minutes a month beats paying per second
        for (int i = 0; i < 500; i++) {
            PhoneHistory.addCall(context, "+919820012345", cycleStart - 55 * DAY + i * HOUR, 3600, CallLog.Calls.OUTGOING_TYPE);
        }
        assertEquals(Arrays.asList("Vodafone Super Prepaid", "Airtel Infinity 499", "Airtel Smart Prepaid"),
                names(TestPhone.bills(context, 1)));
    }

    @Test
    public void localStdAndLandlineCallsHaveTheirRates() throws Exception {
        long cycleStart = DataRange.getBillingCycleCalendar(context).getTimeInMillis();
        // the postpaid plan's 300 free minutes, then a minute each to Airtel Delhi, Vodafone Mumbai
        // and a landline
        PhoneHistory.addCall(context, "+919810012345", cycleStart - 10 * DAY, 18000, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(context, "+919810012345", cycleStart - 9 * DAY, 60, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(context, "+919820012345", cycleStart - 8 * DAY, 60, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(context, "+911123456789", cycleStart - 7 * DAY, 60, CallLog.Calls.OUTGOING_TYPE);
        SettingsActivity.setUserId(context, "user - 1");
        UsageDatabase.getInstance(context).contactsTable.load(null);

        PlansComparisonAdapter.Model postpaid = TestPhone.bills(context, 0).get(2);
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            calls.add(postpaid.details[i].item + " " + postpaid.details[i].value);
        }
        // Airtel Delhi, on the STD list of the plan's circle, at the local 0.30; Mumbai and the
        // landline (which the server names so) at the STD 0.50
        assertEquals("Airtel Infinity 499", postpaid.titles[0]);
        assertEquals(Arrays.asList("On-Net call (301 minutes) 0.3", "Off-Net call (1 minutes) 0.5",
                "Landline call (1 minutes) 0.5"), calls);
    }

    @Test
    public void operatorNamesFindTheirStdCodesAndADataAllowanceCapsTheUsage() {
        // names are stored as the operators write them
        assertEquals("UN", StdCode.operatorCodeForName("Uninor"));
        assertEquals("TD", StdCode.operatorCodeForName("Tata Docomo"));

        // 150 KB go over 100 KB free, of which 100 KB are within it; data needs no pulse
        ValueLimiter allowance = new ValueLimiter(100, 0);
        BillEntryData download = new BillEntryData(new Date(), 0, 150 * 1024, "3G", null);
        assertFalse(allowance.accept(download, false));
        assertEquals(100, allowance.getBillableValue(download));
    }

    private static List<String> names(List<PlansComparisonAdapter.Model> models) {
        List<String> names = new ArrayList<>();
        for (PlansComparisonAdapter.Model model : models) {
            names.add(model.titles[0]);
        }
        return names;
    }
}
