/*
 * Click handler for plan cards. It opens plan details for the stored selected plan name only when
 * the clicked view is the green card and a name exists.
 */
package com.torviren.quavero.summary;

import android.text.TextUtils;
import android.view.View;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.util.IntentLauncher;

class PlanCardClickListener implements View.OnClickListener {
    final SummaryFragment fragment;

    PlanCardClickListener(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String carrierName = TariffData.getSelectedPlanName(v.getContext());
        // An empty or missing plan name sends even the green card to the plans comparison screen,
        // as does any other card.
        if (TextUtils.isEmpty(carrierName) || v.getId() != R.id.clickable_green_card) {
            IntentLauncher.openPlansComparison(fragment.getActivity(), true);
        } else {
            IntentLauncher.openPlanDetailsFromVisit(fragment, 1, TariffData.SUBSCRIBED_CURRENT_BILL_ID, carrierName, true, true);
        }
    }
}
