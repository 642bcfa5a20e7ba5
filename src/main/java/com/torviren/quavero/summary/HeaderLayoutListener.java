/*
 * A one-shot global layout listener whose action depends on which fragment view it watches. The
 * usage stats view is blurred. The selected or suggested plan view is set up as a card. Any other
 * view schedules a model reload one second later. When the selected plan view has no stored plan
 * name, a message with null text is shown on it.
 */
package com.torviren.quavero.summary;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.torviren.quavero.tariff.TariffData;

class HeaderLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {

    final SummaryFragment fragment;
    final View view;

    HeaderLayoutListener(SummaryFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        ViewTreeObserver observer = view.getViewTreeObserver();
        // Removing itself first makes the listener act only on the first layout pass.
        observer.removeGlobalOnLayoutListener(this);
        View v = view;
        if (v == fragment.usageStatsView) {
            fragment.applyBlur(v);
        } else {
            if (v != fragment.suggestedPlanView && v != fragment.selectedPlanView) {
                v.postDelayed(new LayoutRetryRunnable(this), 1000L);
            } else {
                fragment.setupCard(v);
                String carrierName = TariffData.getSelectedPlanName(v.getContext());
                if (TextUtils.isEmpty(carrierName) && v == fragment.selectedPlanView) {
                    fragment.showMessage(view, null);
                }
            }
        }
    }
}
