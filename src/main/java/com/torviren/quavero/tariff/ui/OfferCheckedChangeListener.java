/*
 * Handles toggles of the offer checkbox. With no plan stored under "selectedPlanName" it shows the
 * subscribe prompt and unchecks the box. If the user's plan is not among the offer's parent
 * packages it shows a toast and unchecks the box. Otherwise a check adds the offer by title as
 * "active" and an uncheck deletes it; each updates the label, shows a toast and sets the activity
 * result. It reads mOfferFacet, mOfferTitle and mViewSubscribe straight from the fragment, so
 * these must be set before the box can change.
 */
package com.torviren.quavero.tariff.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.subscription.SubscribedOfferDetail;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;
import com.torviren.quavero.util.SubscribePrompt;

import java.util.Arrays;

class OfferCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    final OfferDetailFragment fragment;

    OfferCheckedChangeListener(OfferDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // A missing or empty stored plan name means the user has no plan yet, so the prompt is
        // shown, the box is forced back to unchecked and the subscription list is left alone.
        if (TextUtils.isEmpty(TariffData.getPreferences(fragment.getActivity())
                .getString("selectedPlanName", null))) {
            // subscribe prompt
            SubscribePrompt.show(fragment.getActivity());
            buttonView.setChecked(false);
        } else {
            //checking user package
            String[] packageNamesArray = fragment.mOfferFacet.parentPackages
                    .toArray(new String[fragment.mOfferFacet.parentPackages.size()]);
            // Arrays.binarySearch needs a sorted array; on unsorted input its result is undefined.
            Arrays.sort(packageNamesArray);
            String userPlanName = TariffData.getSelectedPlanName(fragment.getContext());

            // An empty plan name counts as available. Example: parents [Gold, Basic] sort to
            // [Basic, Gold], and plan Silver gives a negative search index, so the offer is
            // unavailable.
            boolean isNotAvailable = (!TextUtils.isEmpty(userPlanName) && Arrays.binarySearch(packageNamesArray, userPlanName) < 0);

            if (isNotAvailable) {
                //offer not available for user's package
                Toast.makeText(fragment.getContext(),
                        R.string.msg_offer_not_available, Toast.LENGTH_SHORT).show();
                buttonView.setChecked(false);
            } else {
                if (isChecked) {
                    SubscriptionUtils.addOffer(new SubscribedOfferDetail(
                                    fragment.mOfferTitle, "active"),
                            fragment.getActivity());
                    fragment.mViewSubscribe.setText(R.string.label_Unsubscribe);
                } else {
                    SubscriptionUtils.deleteOffer(fragment.mOfferTitle, fragment.getActivity());
                    fragment.mViewSubscribe.setText("Subscribe");
                }
                Toast.makeText(fragment.getActivity(), R.string.msg_affect_current_bill,
                        Toast.LENGTH_SHORT).show();
                // Set after either an add or a delete, so the caller of the activity gets
                // RESULT_OK.
                fragment.getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }
}
