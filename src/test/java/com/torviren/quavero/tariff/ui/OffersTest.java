/*
 * Follows offers from the dashboard's drawer. openSearchOffers stores the country and the user's
 * plan in the tariff preferences, adds a call so the dashboard has history, opens search offers
 * from drawer item 1, and waits until the plan's two offers and the search menu item are there.
 * The first test filters the offers by name, subscribes by SMS and checks the pending request. The
 * second test opens the call offers and one offer's detail, and subscribes by USSD with an older
 * request still pending. It then answers the approval dialog after a new process has rebuilt the
 * screen from saved state, and finds the offer in subscribed offers.
 */
package com.torviren.quavero.tariff.ui;

import static com.torviren.quavero.TestPhone.text;
import static com.torviren.quavero.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.NewProcess;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.subscription.SubscribedOfferDetail;
import com.torviren.quavero.tariff.subscription.SubscribedOffersActivity;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

/**
 * Offers, from the dashboard's drawer: search offers finds an offer by its name and subscribes to it
 * by SMS; an offer subscribed by USSD waits for the approval dialog, which asks about the newest
 * request, and once confirmed subscribed offers lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    /**
     * The rule serves the phone in "in" with its first run done.
     */
    @Rule
    public final TestPhone phone = new TestPhone().served("in").pastFirstRun();
    private final Context context = RuntimeEnvironment.getApplication();
    private SummaryActivity dashboard;
    private SearchOffersActivity search;
    private SearchOffersFragment offers;

    /** Search offers from the drawer, once it has the two offers of the user's plan (marked in an earlier session). */
    private void openSearchOffers(String usersPlan) throws Exception {
        // commit() writes the preferences at once, so the dashboard reads the plan when it opens.
        TariffData.getPreferences(context).edit().putString("country_iso", "in")
                .putString("selectedPlanName", usersPlan).commit();
        // 864000000 ms is ten days before the current billing cycle starts.
        PhoneHistory.addCall(context, "+919820012345", DataRange.getBillingCycleCalendar(context).getTimeInMillis() - 864000000L,
                60, CallLog.Calls.OUTGOING_TYPE);
        dashboard = TestPhone.dashboard();
        TestPhone.tapDrawer(dashboard, 1);
        search = TestPhone.openNext(SearchOffersActivity.class);
        offers = (SearchOffersFragment) search.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Waits for both the offers and the search item, since the first test uses the search item
        // straight away.
        waitFor(() -> offers.getOffers().size() == 2 && search.getActionBarToolbar().getMenu().findItem(R.id.action_search) != null);
    }

    private ListView offersList() {
        // The child fragment in search_offers_frame is swapped as the user moves between lists, so
        // it is looked up on each call.
        return ((ListFragment) offers.getChildFragmentManager().findFragmentById(R.id.search_offers_frame)).getListView();
    }

    @Test
    public void offerFoundByNameIsSubscribedBySms() throws Exception {
        openSearchOffers("Airtel Smart Prepaid");
        MenuItem item = search.getActionBarToolbar().getMenu().findItem(R.id.action_search);
        // The action view is expanded before the query is set, and the query is not submitted.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("1gb", false);
        // Filtering swaps in a SearchAdapter, and only "Airtel 1GB Data Pack" matches "1gb".
        waitFor(() -> offersList().getAdapter() instanceof SearchOffersFragment.SearchAdapter
                && offersList().getAdapter().getCount() == 1);
        // getView builds a fresh row, and clicks on it reach that row's listeners.
        View row = offersList().getAdapter().getView(0, null, offersList());
        assertEquals("Airtel 1GB Data Pack", text(row, R.id.title));

        row.findViewById(R.id.subscribe).performClick();
        // The subscribe click sends the offer's SMS, which the shadow SMS manager records.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("121", sms.getDestinationAddress());
        assertEquals("DATA 1GB", sms.getText());
        // the offer waits for the user to confirm that the operator activated it
        List<SubscribedOfferDetail> pending = SubscriptionUtils.getOffersToBeConfirmed(context);
        assertEquals(1, pending.size());
        assertEquals("Airtel 1GB Data Pack", pending.get(0).getName());
        assertEquals(SubscribedOfferDetail.STATE_WAITING_FOR_ACTIVATION, pending.get(0).getState());
    }

    @Test
    public void offerDialledByUssdIsListedOnceTheApprovalDialogConfirmsIt() throws Exception {
        openSearchOffers("Vodafone Super Prepaid");
        // the call offers
        offersList().performItemClick(null, 0, 0);
        // Waits for the child fragment to be replaced by the list of offers in that category.
        waitFor(() -> offers.getChildFragmentManager().findFragmentById(R.id.search_offers_frame) instanceof SearchOffersFragment.SearchListFragment);
        ListView callOffers = offersList();
        assertEquals(1, callOffers.getAdapter().getCount());
        View row = callOffers.getAdapter().getView(0, null, callOffers);
        assertEquals("Vodafone Call Rate Cutter", text(row, R.id.title));
        row.findViewById(R.id.showDetail).performClick();
        // showDetail starts OfferDetailActivity for the same offer.
        assertEquals("Vodafone Call Rate Cutter", text(TestPhone.openNext(OfferDetailActivity.class), R.id.tariff_name));

        // an earlier request still waits (its dialog was answered "Remind Later"); subscribing dials the offer's USSD code
        SubscriptionUtils.addOffer(new SubscribedOfferDetail("Vodafone Night Pack", SubscribedOfferDetail.STATE_WAITING_FOR_ACTIVATION), context);
        row.findViewById(R.id.subscribe).performClick();
        ShadowActivity.IntentForResult dial = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DIAL, dial.intent.getAction());
        assertEquals("*444#", dial.intent.getData().getSchemeSpecificPart());
        // The dial intent is started with request code 3, which is the code the screen's result
        // handling receives back.
        assertEquals(3, dial.requestCode);

        // back from the dialler, the approval dialog asks whether this request worked
        shadowOf(search).receiveResult(dial.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> search.getSupportFragmentManager().findFragmentByTag("OfferApprovalDialog") != null);
        DialogFragment approval = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("OfferApprovalDialog");
        assertEquals("Subscription request for Vodafone Call Rate Cutter was sent. Did it succeed?",
                shadowOf((AlertDialog) approval.getDialog()).getMessage().toString());

        // the process is killed with the dialog up: the screen comes back in a new one, asking the same
        Bundle state = new Bundle();
        // The screen's state is saved with the dialog up, then NewProcess sets the application up
        // again and the screen is rebuilt from that bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(search, state);
        new NewProcess().onSetupApplicationState();
        search = Robolectric.buildActivity(SearchOffersActivity.class, search.getIntent()).setup(state).get();
        approval = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("OfferApprovalDialog");
        // The restored dialog still names the Call Rate Cutter, not the older Night Pack.
        assertEquals("Subscription request for Vodafone Call Rate Cutter was sent. Did it succeed?",
                shadowOf((AlertDialog) approval.getDialog()).getMessage().toString());
        ((AlertDialog) approval.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation finish before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        // callOffers is the list from before the new process, and a fresh row from its adapter now
        // reads Unsubscribe.
        assertEquals("Unsubscribe", text(callOffers.getAdapter().getView(0, null, callOffers), R.id.subscribe));

        // Drawer item 2 opens subscribed offers.
        TestPhone.tapDrawer(dashboard, 2);
        ListView list = ((ListFragment) TestPhone.openNext(SubscribedOffersActivity.class).getSupportFragmentManager()
                .findFragmentById(R.id.frame)).getListView();
        waitFor(() -> list.getAdapter() != null);
        // Only the confirmed offer is listed, while the Night Pack still waits for activation.
        assertEquals(1, list.getAdapter().getCount());
        View listed = list.getAdapter().getView(0, null, list);
        assertEquals("Vodafone Call Rate Cutter", text(listed, R.id.title));
        // The subscribed offers list offers Unsubscribe for the confirmed offer as well.
        assertEquals("Unsubscribe", text(listed, R.id.subscribe));
    }
}
