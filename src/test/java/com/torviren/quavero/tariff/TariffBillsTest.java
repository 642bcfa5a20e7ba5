package com.torviren.quavero.tariff;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Bills of the served packages computed from the phone's call, SMS and data history. */
@RunWith(RobolectricTestRunner.class)
public class TariffBillsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = ServedPhone.start(context);
    }

    @After
    public void tearDown() {
        ServedPhone.stop(context, server);
    }

    @Test
    public void plansAreOrderedByTheBillOfTheHistory() throws Exception {
        long cycleStart = DataRange.getBillingCycleCalendar(context).getTimeInMillis();
        // last cycle: 250 minutes, within the postpaid plan's 300 free minutes
        for (int i = 0; i < 10; i++) {
            PhoneHistory.addCall(context, "+919820012345", cycleStart - 10 * DAY + i * HOUR, 1500, CallLog.Calls.OUTGOING_TYPE);
        }
        // two cycles back: 30000 minutes
        for (int i = 0; i < 500; i++) {
            PhoneHistory.addCall(context, "+919820012345", cycleStart - 55 * DAY + i * HOUR, 3600, CallLog.Calls.OUTGOING_TYPE);
        }
        PhoneHistory.addSms(context, "+919820012345", cycleStart - 10 * DAY, 2);
        ContentValues data = new ContentValues();
        data.put("date", cycleStart - 10 * DAY);
        data.put("mobile_bytes_tx", 1024 * 1024);
        data.put("mobile_bytes_rx", 9 * 1024 * 1024);
        data.put("network_type", "3G");
        UsageDatabase.getInstance(context).getWritableDatabase().insert("TotalInternetUsage", null, data);

        // the postpaid plan's rental outweighs 250 free minutes, ...
        List<PlansComparisonAdapter.Model> lastCycle = bills(0);
        assertEquals(Arrays.asList("Vodafone Super Prepaid", "Airtel Smart Prepaid", "Airtel Infinity 499"), names(lastCycle));
        // 15000 s at 0.012, one SMS at 1 and 10 MB at 0.04 per 10 KB
        assertEquals(221, lastCycle.get(1).amount);
        // ... but with 30000 minutes in three cycles it beats paying per second
        assertEquals(Arrays.asList("Vodafone Super Prepaid", "Airtel Infinity 499", "Airtel Smart Prepaid"), names(bills(1)));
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

        PlansComparisonAdapter.Model postpaid = bills(0).get(2);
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

    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    private List<PlansComparisonAdapter.Model> bills(int period) throws Exception {
        BillsListener listener = new BillsListener();
        TariffData.loadModels(context, period, listener);
        List<PlansComparisonAdapter.Model> models = listener.awaitModels();
        Collections.sort(models, PlansComparisonAdapter.Model.AMOUNT_COMPARATOR);
        return models;
    }

    private static List<String> names(List<PlansComparisonAdapter.Model> models) {
        List<String> names = new ArrayList<>();
        for (PlansComparisonAdapter.Model model : models) {
            names.add(model.titles[0]);
        }
        return names;
    }
}
