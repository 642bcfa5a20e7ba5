package com.torviren.quavero.tariff.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.IntentLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Bill details of one plan itemise the calls, SMS and data of its billing period. */
@RunWith(RobolectricTestRunner.class)
public class BillDetailsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TariffScreens.start(context);
    }

    @After
    public void tearDown() throws Exception {
        TariffScreens.stop(context, server);
    }

    @Test
    public void callsSmsAndDataOfTheLastCycleAreItemised() throws Exception {
        long cycleStart = DataRange.getBillingCycleCalendar(context).getTimeInMillis();
        PhoneHistory.addContact(context, "Alice", "+919820012345");
        PhoneHistory.addCall(context, "+919820012345", cycleStart - 10 * TariffScreens.DAY, 600, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(context, "+919810012345", cycleStart - 8 * TariffScreens.DAY, 90, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(context, "+919810012345", cycleStart - 7 * TariffScreens.DAY, 300, CallLog.Calls.INCOMING_TYPE);
        PhoneHistory.addSms(context, "+919810012345", cycleStart - 6 * TariffScreens.DAY, 2);
        ContentValues data = new ContentValues();
        data.put("date", cycleStart - 5 * TariffScreens.DAY);
        data.put("mobile_bytes_tx", 1024 * 1024);
        data.put("mobile_bytes_rx", 4 * 1024 * 1024);
        data.put("network_type", "3G");
        UsageDatabase.getInstance(context).getWritableDatabase().insert("TotalInternetUsage", null, data);

        Activity caller = Robolectric.buildActivity(Activity.class).get();
        IntentLauncher.openBillDetails(caller, 0, "Airtel Smart Prepaid");
        final BillDetailsActivity screen = TariffScreens.start(TariffScreens.nextStarted(caller), BillDetailsActivity.class);
        final ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandableList);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getExpandableListAdapter() != null;
            }
        });
        ExpandableListAdapter bill = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int group = 0; group < bill.getGroupCount(); group++) {
            rows.add(text(bill.getGroupView(group, true, null, list)));
            for (int child = 0; child < bill.getChildrenCount(group); child++) {
                rows.add(text(bill.getChildView(group, child, false, null, list)));
            }
        }
        // grouped by type, the default: each row is the entry, its destination, its network and its
        // bill; 600 s and 90 s at 0.012 a second, one SMS at 1, and 5 MB at 0.04 per 10 KB
        assertEquals(Arrays.asList(
                "Off-net call",
                "Out 00:10:00, " + date(cycleStart - 10 * TariffScreens.DAY) + " | Alice | Unknown | 7.2 | INR",
                "Out 00:01:30, " + date(cycleStart - 8 * TariffScreens.DAY) + " | +919810012345 | Unknown | 1.08 | INR",
                "Off-net sms",
                "Sent 1, " + date(cycleStart - 6 * TariffScreens.DAY) + " | +919810012345 | Unknown | 1 | INR",
                "Data",
                "Data, " + date(cycleStart - 5 * TariffScreens.DAY) + " | 4 MB | 1 MB | 20.48 | INR"), rows);
        assertEquals("29.76 INR", ((TextView) list.findViewById(R.id.value)).getText().toString());
    }

    private static String date(long time) {
        return BillDetailsAdapter.DATE_FORMAT.format(new Date(time));
    }

    /** The texts of a row, in layout order. */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
