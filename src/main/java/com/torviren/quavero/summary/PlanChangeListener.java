/*
 * Watches the selected plan preference and refreshes the fragment's selected-plan card when it
 * changes, but only while the fragment is attached and bills are enabled. A newly set plan
 * restarts the subscribed bill load through the fragment's listener; a removed plan resets the
 * card and calls showMessage with null.
 */
package com.torviren.quavero.summary;

import android.content.SharedPreferences;

import com.torviren.quavero.tariff.TariffData;

class PlanChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final SummaryFragment fragment;

    PlanChangeListener(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (fragment.isAdded()) {
            if (key.equals("selectedPlanName")) {
                if (fragment.billsEnabled) {
                    // Reset runs before either branch, whether a plan was set or removed.
                    fragment.billSubscriptionListener.reset();
                    String selectedPlan = sharedPreferences.getString("selectedPlanName", null);
                    if (selectedPlan != null) {
                        TariffData.removeModelsListener(fragment.billSubscriptionListener);
                        TariffData.loadSubscribedBillModelSafely(fragment.getActivity(), fragment.billSubscriptionListener, true);
                    } else {
                        TariffData.removeModelsListener(fragment.billSubscriptionListener);
                        fragment.setupCard(fragment.selectedPlanView);
                        fragment.showMessage(fragment.selectedPlanView, null);
                    }
                }
            }
        }
    }
}
