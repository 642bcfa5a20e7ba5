/*
 * Checks that, with no mobile data on record, the monthly amount typed into NoMobileDataActivity
 * is stored and billed. The flow sets the install time an hour back and adds one SMS so the bills
 * have history, confirms the data line reads 0 B and the no-usage flag is set, then fills in and
 * saves the screen. The stored amount and network type are read back, and the Airtel Smart Prepaid
 * data line must show about 300 MB. Running the period-2 comparison clears the flag, and a second
 * screen saving 600 must then be billed at about 600 MB.
 */
package com.torviren.quavero.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With no mobile data history, the monthly amount the user gives is what the bills count. */
@RunWith(RobolectricTestRunner.class)
public class NoMobileDataTest {

    /**
     * The rule prepares the phone for each test, served in the "in" country to match the +91
     * numbers used below.
     */
    @Rule
    public final TestPhone phone = new TestPhone().served("in");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void monthlyAmountIsStoredAndBilled() throws Exception {
        // installed an hour ago, with no mobile data recorded before
        MobileDataHandler.safeSetInstallTime(context, System.currentTimeMillis() - 3600000L);
        // Puts one SMS a day (86400000 ms) before the current billing cycle starts, so the last
        // cycle has history to bill while mobile data stays empty.
        PhoneHistory.addSms(context, "+919820012345", DataRange.getBillingCycleCalendar(context).getTimeInMillis() - 86400000L, 2);
        // Before the user gives an amount, the bill's data line counts nothing.
        assertEquals("data (0 B)", dataItem(smartPrepaid()));
        assertTrue(MobileDataHandler.isNoMobileDataUsage(context));

        // setup() runs the activity through create, start and resume, so its views exist before
        // they are filled in.
        NoMobileDataActivity screen = Robolectric.buildActivity(NoMobileDataActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.mobile_data_usage)).setText("300");
        screen.findViewById(R.id.network_2g).performClick();
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(300, MobileDataHandler.getMobileDataUsage(context));
        // The 2G choice made by the click above is what gets stored with the amount.
        assertEquals("2G", MobileDataHandler.getMobileDataNetworkType(context));

        // 300 MB spread over the hours of the last billing cycle
        String data = dataItem(smartPrepaid());
        // The pattern accepts 290.00 to 300.99 MB, so the check does not pin the exact share the
        // spreading gives.
        assertTrue(data, data.matches("data \\((29\\d|300)\\.\\d\\d MB\\)"));

        // the 6-month comparison stores the made-up usage and clears the flag; a new amount counts
        TestPhone.bills(context, 2);
        // waitFor polls the flag instead of assuming it has cleared by the time bills returns.
        TestPhone.waitFor(() -> !MobileDataHandler.isNoMobileDataUsage(context));
        // This second screen gets no network click, so only the amount changes.
        screen = Robolectric.buildActivity(NoMobileDataActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.mobile_data_usage)).setText("600");
        screen.findViewById(R.id.save).performClick();
        data = dataItem(smartPrepaid());
        // The new 600 is billed in the same way, as anything from 590.00 to 600.99 MB.
        assertTrue(data, data.matches("data \\((59\\d|600)\\.\\d\\d MB\\)"));
    }

    /**
     * Returns the first bill line whose text starts with "data", and fails the test with an
     * AssertionError when the bill has none.
     */
    private static String dataItem(PlansComparisonAdapter.Model model) {
        for (PlansComparisonAdapter.Model.BillDetailItem detail : model.details) {
            if (detail.item.startsWith("data")) {
                return detail.item;
            }
        }
        throw new AssertionError("no data in the bill");
    }

    /**
     * Recomputes the period-0 bills on every call, so each lookup reflects the latest stored
     * amount, and picks the model whose first title is the Airtel plan.
     */
    private PlansComparisonAdapter.Model smartPrepaid() throws Exception {
        for (PlansComparisonAdapter.Model model : TestPhone.bills(context, 0)) {
            if (model.titles[0].equals("Airtel Smart Prepaid")) {
                return model;
            }
        }
        throw new AssertionError("no bill for Airtel Smart Prepaid");
    }
}
