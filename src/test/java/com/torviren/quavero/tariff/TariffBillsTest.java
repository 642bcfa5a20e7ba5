package com.torviren.quavero.tariff;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.CallLog;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bills of the three-month period count the calls of each of its billing cycles. */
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

    private static List<String> names(List<PlansComparisonAdapter.Model> models) {
        List<String> names = new ArrayList<>();
        for (PlansComparisonAdapter.Model model : models) {
            names.add(model.titles[0]);
        }
        return names;
    }
}
