package com.torviren.quavero.tariff.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.R;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.tariff.subscription.SubscribedOffersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/**
 * An offer subscribed by USSD waits for the approval dialog; once confirmed, subscribed offers,
 * opened from the drawer, lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribedOffersTest {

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
    public void offerDialledByUssdIsListedOnceTheApprovalDialogConfirmsIt() throws Exception {
        TariffScreens.usersPlan(context, "Vodafone Super Prepaid");
        TariffScreens.lastCycleHistory(context, "+919820012345", 1, 60, 0);
        SummaryActivity dashboard = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        final SearchOffersActivity search = TariffScreens.openFromDrawer(dashboard, 1, SearchOffersActivity.class);
        final SearchOffersFragment offers = (SearchOffersFragment) search.getSupportFragmentManager().findFragmentById(R.id.frame);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return offers.getOffers().size() == 2;
            }
        });

        // the call offers
        ListView types = ((ListFragment) offers.getChildFragmentManager().findFragmentById(R.id.search_offers_frame)).getListView();
        types.performItemClick(null, 0, 0);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return offers.getChildFragmentManager().findFragmentById(R.id.search_offers_frame) instanceof SearchOffersFragment.SearchListFragment;
            }
        });
        ListView callOffers = ((ListFragment) offers.getChildFragmentManager().findFragmentById(R.id.search_offers_frame)).getListView();
        assertEquals(1, callOffers.getAdapter().getCount());
        View row = callOffers.getAdapter().getView(0, null, callOffers);
        assertEquals("Vodafone Call Rate Cutter", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.findViewById(R.id.showDetail).performClick();
        OfferDetailActivity detail = TariffScreens.start(TariffScreens.nextStarted(search), OfferDetailActivity.class);
        assertEquals("Vodafone Call Rate Cutter", ((TextView) detail.findViewById(R.id.tariff_name)).getText().toString());

        // subscribing dials the offer's USSD code
        row.findViewById(R.id.subscribe).performClick();
        ShadowActivity.IntentForResult dial = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DIAL, dial.intent.getAction());
        assertEquals("*444#", dial.intent.getData().getSchemeSpecificPart());
        assertEquals(3, dial.requestCode);

        // back from the dialler, the approval dialog asks whether it worked
        shadowOf(search).receiveResult(dial.intent, Activity.RESULT_CANCELED, null);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.getSupportFragmentManager().findFragmentByTag("OfferApprovalDialog") != null;
            }
        });
        DialogFragment approval = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("OfferApprovalDialog");
        ((AlertDialog) approval.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View confirmed = callOffers.getAdapter().getView(0, null, callOffers);
        assertEquals("Unsubscribe", ((TextView) confirmed.findViewById(R.id.subscribe)).getText().toString());

        final SubscribedOffersActivity subscribed = TariffScreens.openFromDrawer(dashboard, 2, SubscribedOffersActivity.class);
        final ListView list = ((ListFragment) subscribed.getSupportFragmentManager().findFragmentById(R.id.frame)).getListView();
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        View listed = list.getAdapter().getView(0, null, list);
        assertEquals("Vodafone Call Rate Cutter", ((TextView) listed.findViewById(R.id.title)).getText().toString());
        assertEquals("Unsubscribe", ((TextView) listed.findViewById(R.id.subscribe)).getText().toString());
    }
}
