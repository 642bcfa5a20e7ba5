package com.torviren.quavero.tariff.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.tariff.MobileDataHandler;
import com.torviren.quavero.tariff.NoMobileDataActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Plans comparison, opened from the dashboard's drawer, lists the served packages by their bill. */
@RunWith(RobolectricTestRunner.class)
public class PlansComparisonTest {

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
    public void packagesAreListedByTheBillOfTheLastCycle() throws Exception {
        // 250 minutes to a Vodafone number and one SMS in the last billing cycle
        TariffScreens.lastCycleHistory(context, "+919820012345", 10, 1500, 1);

        FrameActivity screen = TariffScreens.openFromDrawer(0, FrameActivity.class);
        final ListFragment fragment = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 3;
            }
        });

        // the Vodafone plan with its call-rate offer: 250 minutes at 0.25 + 44, the SMS at 1.5;
        // 15000 s at 0.012 and the SMS at 1; 499 rental with 14% tax and the SMS at 1.14
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = fragment.getListAdapter().getView(i, null, fragment.getListView());
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.amount)).getText() + " "
                    + ((TextView) row.findViewById(R.id.currency)).getText());
        }
        assertEquals(Arrays.asList("Vodafone Super Prepaid 108 INR", "Airtel Smart Prepaid 181 INR",
                "Airtel Infinity 499 570 INR"), rows);
    }

    @Test
    public void billsAreComputedAgainWithTheMobileDataGivenOnItsScreen() throws Exception {
        // installed an hour ago, with no mobile data recorded before
        MobileDataHandler.safeSetInstallTime(context, System.currentTimeMillis() - TariffScreens.HOUR);
        TariffScreens.lastCycleHistory(context, "+919820012345", 0, 0, 1);
        FrameActivity screen = TariffScreens.openFromDrawer(0, FrameActivity.class);
        final ShadowActivity comparison = shadowOf(screen);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lastStarted(comparison).equals(NoMobileDataActivity.class.getName());
            }
        });
        ShadowActivity.IntentForResult request = comparison.getNextStartedActivityForResult();
        NoMobileDataActivity data = TariffScreens.start(request.intent, NoMobileDataActivity.class);
        ((EditText) data.findViewById(R.id.mobile_data_usage)).setText("300");
        data.findViewById(R.id.save).performClick();
        comparison.receiveResult(request.intent, shadowOf(data).getResultCode(), null);

        // 300 MB a month puts every bill past 500 INR, the cheapest with the 1 GB data pack
        final ListFragment fragment = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PlansComparisonAdapter bills = (PlansComparisonAdapter) fragment.getListAdapter();
                return bills != null && bills.getCount() == 3 && bills.getItem(0).amount > 500;
            }
        });
        // and the screen was not opened again: the last started is still the comparison
        assertEquals(FrameActivity.class.getName(), lastStarted(comparison));
    }

    private static String lastStarted(ShadowActivity activity) {
        return activity.peekNextStartedActivityForResult().intent.getComponent().getClassName();
    }
}
