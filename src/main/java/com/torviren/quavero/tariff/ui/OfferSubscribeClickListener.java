/*
 * Handles taps on the subscribe label of the offer card. It repeats the package check of the
 * checkbox listener, then does one of three things: shows a toast that the offer is unavailable,
 * subscribes through SubscriptionUtils.subscribeOffer, or unsubscribes through
 * SubscriptionUtils.unSubscribeOffer. The facet and subscription code are fixed at construction,
 * while the checkbox, label and shared listener are read from the fragment at click time.
 */
package com.torviren.quavero.tariff.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.SubscriptionCode;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;

import java.util.Arrays;

class OfferSubscribeClickListener implements View.OnClickListener {

    final SubscriptionFacet offerFacet;
    final SubscriptionCode offerSubscriptionCode;
    final OfferDetailFragment fragment;

    OfferSubscribeClickListener(OfferDetailFragment fragment,
                                SubscriptionFacet offerFacet, SubscriptionCode offerSubscriptionCode) {
        this.fragment = fragment;
        this.offerFacet = offerFacet;
        this.offerSubscriptionCode = offerSubscriptionCode;
    }

    @Override
    public void onClick(View v) {
        //checking user package
        String[] packageNamesArray = offerFacet.parentPackages
                .toArray(new String[offerFacet.parentPackages.size()]);
        Arrays.sort(packageNamesArray);
        String userPlanName = TariffData.getSelectedPlanName(fragment.getContext());
        // Same rule as the checkbox listener: the array is sorted before the binary search, and an
        // empty plan name counts as available.
        boolean isNotAvailable = (!TextUtils.isEmpty(userPlanName) && Arrays.binarySearch(packageNamesArray, userPlanName) < 0);

        // Branch order: an unavailable offer only gets a toast; otherwise a label whose text
        // equals the literal "Subscribe" subscribes, and any other label text unsubscribes.
        if (isNotAvailable
                && (!TextUtils.isEmpty(userPlanName) && Arrays.binarySearch(packageNamesArray, userPlanName) < 0)
                ) {
            //offer not available for user's package
            Toast.makeText(fragment.getContext(),
                    R.string.msg_offer_not_available, Toast.LENGTH_SHORT).show();
        } else if (((TextView) v).getText().equals("Subscribe")) {
            //valid scenario, subscribe call
            SubscriptionUtils.subscribeOffer(offerFacet, fragment.getActivity());
        } else {
            //reset the subscribed state in the UI unless the subscription code allows unsubscribing
            if (offerSubscriptionCode == null
                    || !offerSubscriptionCode.canUnSubscribe()) {
                //listener detached so the programmatic toggle does not trigger it
                fragment.mViewAlreadySubscribed.setOnCheckedChangeListener(null);
                // When the code is missing or forbids unsubscribing, the box and label are reset
                // to unsubscribed at once; otherwise they keep their current state.
                fragment.mViewAlreadySubscribed.setChecked(false);
                fragment.mViewSubscribe.setText(R.string.label_Subscibe);
                fragment.mViewAlreadySubscribed.setOnCheckedChangeListener(fragment.onCheckedChangeListener);
            }

            // Called in both cases, after any reset of the box and label.
            SubscriptionUtils.unSubscribeOffer(offerFacet, fragment.getActivity());
        }
    }
}
