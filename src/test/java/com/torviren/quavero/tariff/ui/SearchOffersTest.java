package com.torviren.quavero.tariff.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.R;
import com.torviren.quavero.tariff.subscription.SubscribedOfferDetail;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.concurrent.Callable;

/** Search offers, opened from the drawer, finds an offer by its name and subscribes to it by SMS. */
@RunWith(RobolectricTestRunner.class)
public class SearchOffersTest {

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
    public void offerFoundByNameIsSubscribedBySms() throws Exception {
        TariffScreens.usersPlan(context, "Airtel Smart Prepaid");
        TariffScreens.lastCycleHistory(context, "+919820012345", 1, 60, 0);
        final SearchOffersActivity screen = TariffScreens.openFromDrawer(1, SearchOffersActivity.class);
        final SearchOffersFragment offers = (SearchOffersFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return offers.getOffers().size() == 2 && screen.getActionBarToolbar().getMenu().findItem(R.id.action_search) != null;
            }
        });

        MenuItem search = screen.getActionBarToolbar().getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("1gb", false);
        final ListFragment list = (ListFragment) offers.getChildFragmentManager().findFragmentById(R.id.search_offers_frame);
        TariffScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getListView().getAdapter() instanceof SearchOffersFragment.SearchAdapter
                        && list.getListView().getAdapter().getCount() == 1;
            }
        });
        ListAdapter found = list.getListView().getAdapter();
        View row = found.getView(0, null, list.getListView());
        assertEquals("Airtel 1GB Data Pack", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.subscribe).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("121", sms.getDestinationAddress());
        assertEquals("DATA 1GB", sms.getText());
        // the offer waits for the user to confirm that the operator activated it
        List<SubscribedOfferDetail> pending = SubscriptionUtils.getOffersToBeConfirmed(context);
        assertEquals(1, pending.size());
        assertEquals("Airtel 1GB Data Pack", pending.get(0).getName());
        assertEquals(SubscribedOfferDetail.STATE_WAITING_FOR_ACTIVATION, pending.get(0).getState());
    }
}
