/*
 * Shows one offer as a card built from the SubscriptionFacet in its arguments: the offer name, a
 * checkbox and label for the subscription state, and one item/value row per detail item. The
 * checkbox is wired to OfferCheckedChangeListener and the label to OfferSubscribeClickListener,
 * and both work through this fragment's fields. A result for request code 5 with RESULT_OK flips
 * the checkbox and label without firing the listener, then asks TariffData to reload the
 * subscribed bill model.
 */
package com.torviren.quavero.tariff.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.tariff.SubscriptionCode;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;

public class OfferDetailFragment extends Fragment {
    /**
     * Argument key under which onViewCreated reads the SubscriptionFacet parcelable; callers must
     * put the facet in the bundle under this key.
     */
    public static final String KEY_OFFER_MODEL = "_offer_model_";

    /**
     * State shared with both listeners, which read and write these package-private fields
     * directly; all but mOfferFacet stay null if onViewCreated returns early.
     */
    SubscriptionFacet mOfferFacet;
    String mOfferTitle;
    TextView mViewSubscribe;
    CheckBox mViewAlreadySubscribed;

    /**
     * Kept as a single instance so onActivityResult and OfferSubscribeClickListener can detach it
     * and reattach the same listener around programmatic setChecked calls.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new OfferCheckedChangeListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_offer_detail));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offer_detail, container, false);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        SubscriptionFacet subscriptionFacet = getArguments().getParcelable(KEY_OFFER_MODEL);
        mOfferFacet = subscriptionFacet;

        // With no facet or no detail items, no card is built and the container stays empty.
        if (subscriptionFacet == null || subscriptionFacet.tariffDetailItems == null) return;

        LinearLayout mOfferContainer = (LinearLayout) root.findViewById(R.id.offer_container);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the finished card is added to the container only at
        // the end.
        View card = inflater.inflate(R.layout.card_view, null);

        mOfferTitle = subscriptionFacet.offerName;
        SubscriptionCode offerSubscriptionCode = subscriptionFacet.subscriptionCode;
        mViewSubscribe = (TextView) card.findViewById(R.id.view_subscribe);
        ((TextView) card.findViewById(R.id.tariff_name)).setText(mOfferTitle);

        mViewAlreadySubscribed = (CheckBox) card.findViewById(R.id.selectButton);
        // The initial checked state is set before the listener is attached, so restoring a stored
        // subscription does not re-add the offer or show the billing toast.
        if (SubscriptionUtils.isAlreadySubscribe(mOfferTitle, getActivity())) {
            mViewAlreadySubscribed.setChecked(true);
            mViewSubscribe.setText(R.string.label_Unsubscribe);
        }
        mViewAlreadySubscribed.setOnCheckedChangeListener(onCheckedChangeListener);

        mViewSubscribe.setOnClickListener(new OfferSubscribeClickListener(
                this, subscriptionFacet, offerSubscriptionCode));

        ViewGroup item = (ViewGroup) card;
        for (int j = 0; j < subscriptionFacet.tariffDetailItems.length; j++) {
            PlansComparisonAdapter.Model.TariffDetailItem detailItem = subscriptionFacet.tariffDetailItems[j];

            View row_tariff_plan_details = inflater.inflate(R.layout.row_tariff_plan_details, item, false);
            ((TextView) row_tariff_plan_details.findViewById(R.id.item)).setText(detailItem.item);
            ((TextView) row_tariff_plan_details.findViewById(R.id.value)).setText(detailItem.value);
            item.addView(row_tariff_plan_details);

            // Separators go only between rows. With 3 items, j = 0 and j = 1 each add one, giving
            // row, separator, row, separator, row. Passing item as root attaches the separator
            // directly.
            if (j < subscriptionFacet.tariffDetailItems.length - 1)
                inflater.inflate(R.layout.row_tariff_plan_details_bill_separator, item);
        }

        mOfferContainer.addView(card);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                getActivity();
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        //listener detached so the programmatic toggle does not trigger it
                        mViewAlreadySubscribed.setOnCheckedChangeListener(null);
                        // Flips the box from its current state: a checked box becomes unchecked
                        // with the subscribe label, and an unchecked box becomes checked with the
                        // unsubscribe label.
                        boolean updatedCheckedState = (mViewAlreadySubscribed.isChecked());
                        mViewAlreadySubscribed.setChecked(!updatedCheckedState);
                        mViewSubscribe.setText(updatedCheckedState ? R.string.label_Subscibe : R.string.label_Unsubscribe);
                        mViewAlreadySubscribed.setOnCheckedChangeListener(onCheckedChangeListener);
                        //ensures current bill model will be reloaded
                        TariffData.loadSubscribedBillModelSafely(getActivity(), null, true);
                        break;
                }
                break;
            default:
                break;
        }
    }
}
