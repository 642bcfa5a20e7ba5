package com.torviren.quavero.tariff.ui;

import static com.torviren.quavero.TestPhone.text;
import static com.torviren.quavero.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.MobileDataHandler;
import com.torviren.quavero.tariff.NoMobileDataActivity;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.util.IntentLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Plans comparison, opened from the dashboard's drawer, lists the served packages by their bill; a
 * plan's details make it the user's plan ("I am using this plan"), which plans comparison then
 * pins and the dashboard's selected-plan card shows; bill details itemise a plan's bill.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansComparisonTest {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    @Rule
    public final TestPhone phone = new TestPhone().served("in").pastFirstRun();
    private final Context context = RuntimeEnvironment.getApplication();
    private final long cycleStart = DataRange.getBillingCycleCalendar(context).getTimeInMillis();

    @Test
    public void plansAreListedByTheirBillAndTheUsersPlanIsPinned() throws Exception {
        // 250 minutes to a Vodafone number and one SMS in the last billing cycle, a call in this one
        for (int i = 0; i < 10; i++) {
            PhoneHistory.addCall(context, "+919820012345", cycleStart - 10 * DAY + i * HOUR, 1500, CallLog.Calls.OUTGOING_TYPE);
        }
        PhoneHistory.addSms(context, "+919820012345", cycleStart - 9 * DAY, 2);
        PhoneHistory.addCall(context, "+919820012345", (cycleStart + System.currentTimeMillis()) / 2, 100, CallLog.Calls.OUTGOING_TYPE);
        SummaryActivity dashboard = TestPhone.dashboard();
        TestPhone.tapDrawer(dashboard, 0);
        FrameActivity comparison = TestPhone.openNext(FrameActivity.class);
        ListFragment plans = (ListFragment) comparison.getSupportFragmentManager().findFragmentById(R.id.frame);
        waitFor(() -> plans.getListAdapter() != null && plans.getListAdapter().getCount() == 3);
        // the Vodafone plan with its call-rate offer: 250 minutes at 0.25 + 44, the SMS at 1.5;
        // 15000 s at 0.012 and the SMS at 1; 499 rental with 14% tax and the SMS at 1.14
        assertEquals(Arrays.asList("Vodafone Super Prepaid 108 INR", "Airtel Smart Prepaid 181 INR",
                "Airtel Infinity 499 570 INR"), rows(plans, R.id.amount, R.id.currency));

        // the Airtel Smart Prepaid row, below the list's header
        ListView list = plans.getListView();
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        ShadowActivity.IntentForResult request = shadowOf(comparison).getNextStartedActivityForResult();
        FrameActivity details = TestPhone.start(request.intent);
        waitFor(() -> details.findViewById(R.id.title_package) != null);
        assertEquals("Airtel Smart Prepaid", text(details, R.id.title_package));
        assertEquals("Airtel", details.getTitle().toString());
        CheckBox using = (CheckBox) details.findViewById(R.id.selectButton);
        assertFalse(using.isChecked());

        using.performClick();
        assertEquals("Airtel Smart Prepaid", TariffData.getSelectedPlanName(context));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        // back in plans comparison the plan is pinned, and the cheaper plan shows its savings
        shadowOf(comparison).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Your plan", "Airtel Smart Prepaid ", "Other plans",
                "Vodafone Super Prepaid Save 73 INR", "Airtel Infinity 499 "), rows(plans, R.id.savings));

        // the dashboard's selected-plan card follows (it needs usage in the current cycle)
        waitFor(() -> "AIRTEL SMART PREPAID".equals(text(dashboard, R.id.selected_plan, R.id.pack_name)));
    }

    /** The rows: a header's text, or a plan's title and the texts of the columns. */
    private static List<String> rows(ListFragment plans, int... columns) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < plans.getListAdapter().getCount(); i++) {
            View row = plans.getListAdapter().getView(i, null, plans.getListView());
            if (row instanceof TextView) {
                rows.add(text(row));
                continue;
            }
            String text = text(row, R.id.title);
            for (int column : columns) {
                text += " " + text(row, column);
            }
            rows.add(text);
        }
        return rows;
    }

    @Test
    public void billDetailsItemiseTheCallsSmsAndDataOfTheLastCycle() throws Exception {
        PhoneHistory.addContact(context, "Alice", "+919820012345");
        PhoneHistory.addCall(context, "+919820012345", cycleStart - 10 * DAY, 600, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(context, "+919810012345", cycleStart - 8 * DAY, 90, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(context, "+919810012345", cycleStart - 7 * DAY, 300, CallLog.Calls.INCOMING_TYPE);
        PhoneHistory.addSms(context, "+919810012345", cycleStart - 6 * DAY, 2);
        ContentValues data = new ContentValues();
        data.put("date", cycleStart - 5 * DAY);
        data.put("mobile_bytes_tx", 1024 * 1024);
        data.put("mobile_bytes_rx", 4 * 1024 * 1024);
        data.put("network_type", "3G");
        UsageDatabase.getInstance(context).getWritableDatabase().insert("TotalInternetUsage", null, data);

        IntentLauncher.openBillDetails(Robolectric.buildActivity(Activity.class).get(), 0, "Airtel Smart Prepaid");
        ExpandableListView list = (ExpandableListView) TestPhone.openNext(BillDetailsActivity.class).findViewById(R.id.expandableList);
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter bill = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int group = 0; group < bill.getGroupCount(); group++) {
            rows.add(texts(bill.getGroupView(group, true, null, list)));
            for (int child = 0; child < bill.getChildrenCount(group); child++) {
                rows.add(texts(bill.getChildView(group, child, false, null, list)));
            }
        }
        // grouped by type, the default: each row is the entry, its destination, its network and its
        // bill; 600 s and 90 s at 0.012 a second, one SMS at 1, and 5 MB at 0.04 per 10 KB
        assertEquals(Arrays.asList(
                "Off-net call",
                "Out 00:10:00, " + date(cycleStart - 10 * DAY) + " | Alice | Unknown | 7.2 | INR",
                "Out 00:01:30, " + date(cycleStart - 8 * DAY) + " | +919810012345 | Unknown | 1.08 | INR",
                "Off-net sms",
                "Sent 1, " + date(cycleStart - 6 * DAY) + " | +919810012345 | Unknown | 1 | INR",
                "Data",
                "Data, " + date(cycleStart - 5 * DAY) + " | 4 MB | 1 MB | 20.48 | INR"), rows);
        assertEquals("29.76 INR", text(list, R.id.value));
    }

    private static String date(long time) {
        return BillDetailsAdapter.DATE_FORMAT.format(new Date(time));
    }

    /** The texts of a row, in layout order. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    @Test
    public void billsAreComputedAgainWithTheMobileDataGivenOnItsScreen() throws Exception {
        // installed an hour ago, with no mobile data recorded before; an SMS in the last cycle
        MobileDataHandler.safeSetInstallTime(context, System.currentTimeMillis() - HOUR);
        PhoneHistory.addSms(context, "+919820012345", cycleStart - 9 * DAY, 2);
        TestPhone.tapDrawer(TestPhone.dashboard(), 0);
        FrameActivity screen = TestPhone.openNext(FrameActivity.class);
        ShadowActivity comparison = shadowOf(screen);
        waitFor(() -> lastStarted(comparison).equals(NoMobileDataActivity.class.getName()));
        ShadowActivity.IntentForResult request = comparison.getNextStartedActivityForResult();
        NoMobileDataActivity data = TestPhone.start(request.intent);
        ((EditText) data.findViewById(R.id.mobile_data_usage)).setText("300");
        data.findViewById(R.id.save).performClick();
        comparison.receiveResult(request.intent, shadowOf(data).getResultCode(), null);

        // 300 MB a month puts every bill past 500 INR, the cheapest with the 1 GB data pack
        ListFragment fragment = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame);
        waitFor(() -> {
            PlansComparisonAdapter bills = (PlansComparisonAdapter) fragment.getListAdapter();
            return bills != null && bills.getCount() == 3 && bills.getItem(0).amount > 500;
        });
        // and the screen was not opened again: the last started is still the comparison
        assertEquals(FrameActivity.class.getName(), lastStarted(comparison));
    }

    private static String lastStarted(ShadowActivity activity) {
        return activity.peekNextStartedActivityForResult().intent.getComponent().getClassName();
    }
}
