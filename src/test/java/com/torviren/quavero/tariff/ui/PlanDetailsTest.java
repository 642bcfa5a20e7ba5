package com.torviren.quavero.tariff.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.tariff.TariffData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A plan's details, opened from its row in plans comparison: "I am using this plan" makes it the
 * user's plan, which plans comparison then pins and the dashboard's selected-plan card shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanDetailsTest {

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
    public void iAmUsingThisPlanMakesItTheUsersPlan() throws Exception {
        TariffScreens.lastCycleHistory(context, "+919820012345", 10, 1500, 1);
        TariffScreens.currentCycleCall(context, "+919820012345", 100);
        SummaryActivity dashboard = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        FrameActivity comparison = TariffScreens.openFromDrawer(dashboard, 0, FrameActivity.class);
        final ListFragment plans = (ListFragment) comparison.getSupportFragmentManager().findFragmentById(R.id.frame);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return plans.getListAdapter() != null && plans.getListAdapter().getCount() == 3;
            }
        });

        // the Airtel Smart Prepaid row, below the list's header
        ListView list = plans.getListView();
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        ShadowActivity.IntentForResult request = shadowOf(comparison).getNextStartedActivityForResult();
        final FrameActivity details = TariffScreens.start(request.intent, FrameActivity.class);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.findViewById(R.id.title_package) != null;
            }
        });
        assertEquals("Airtel Smart Prepaid", ((TextView) details.findViewById(R.id.title_package)).getText().toString());
        assertEquals("Airtel", details.getTitle().toString());
        CheckBox using = (CheckBox) details.findViewById(R.id.selectButton);
        assertFalse(using.isChecked());

        using.performClick();
        assertEquals("Airtel Smart Prepaid", TariffData.getSelectedPlanName(context));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        // back in plans comparison the plan is pinned, and the cheaper plan shows its savings
        shadowOf(comparison).receiveResult(request.intent, Activity.RESULT_OK, null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < plans.getListAdapter().getCount(); i++) {
            View row = plans.getListAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.title);
            rows.add(title == null ? ((TextView) row).getText().toString()
                    : title.getText() + " " + ((TextView) row.findViewById(R.id.savings)).getText());
        }
        assertEquals(Arrays.asList("Your plan", "Airtel Smart Prepaid ", "Other plans",
                "Vodafone Super Prepaid Save 73 INR", "Airtel Infinity 499 "), rows);

        // the dashboard's selected-plan card follows (it needs usage in the current cycle)
        final TextView card = (TextView) dashboard.findViewById(R.id.selected_plan).findViewById(R.id.pack_name);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "AIRTEL SMART PREPAID".equals(card.getText().toString());
            }
        });
    }
}
