/*
 * Maps preference changes to refreshes of the summary fragment, acting only while the fragment is
 * attached. Charging options reload the current range. Billing-cycle and custom-date changes
 * switch the sync interval, reload and refresh the action bar spinner. Allowance keys push the new
 * int to the fragment. When bills are enabled, a billing cycle change or a new sync time also
 * reloads plan models and, if a plan is selected, the subscribed bill.
 */
package com.torviren.quavero.summary;

import android.content.SharedPreferences;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.util.SyncInterval;

class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final SummaryFragment fragment;

    SettingsChangeListener(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (fragment.isAdded()) {
            if (key.equals("outgoing_calls_charge_only") ||
                    key.equals("sent_sms_charge_only") ||
                    key.equals("call_pulse")) {
                // Reload data on these changes.
                if (fragment.getLoaderManager() != null) {
                    // Restarts the loader for the range currently selected in the spinner, so the
                    // shown period stays the same.
                    fragment.startLoader(fragment.actionBarSpinner.getSelectedItemPosition(), fragment);
                }
            } else if (key.equals(SettingsActivity.BILLING_CYCLE_KEY)) {
                // Reload data on these changes.
                if (fragment.getView() != null) {
                    // The interval switches to the billing cycle before its loader restarts and
                    // the spinner adapter refreshes.
                    SyncInterval.setInterval(DataRange.BILLING_CYCLE_ID);
                    fragment.startLoader(DataRange.BILLING_CYCLE_ID, fragment);
                    fragment.actionBarAdapter.refresh(fragment.getActivity());
                    fragment.actionBarSpinner.onDetachedFromWindow();
                    if (fragment.billsEnabled) {
                        // billing_period defaults to 0 when unset; it is the start date handed to
                        // the plan model load.
                        int startDate = sharedPreferences.getInt("billing_period", 0);
                        TariffData.loadModelsSafely(fragment.getActivity(), startDate, fragment.planModelsListener);
                        if (TariffData.getSelectedPlanName(fragment.getActivity()) != null) {
                            TariffData.loadSubscribedBillModelSafely(fragment.getActivity(), fragment.billSubscriptionListener, true);
                        }
                    }
                }
            } else if (key.equals("customStartDate") || key.equals("customEndDate")) {
                // Reload data on these changes.
                if (fragment.getView() != null) {
                    SyncInterval.setInterval(DataRange.CUSTOM_RANGE_ID);
                    fragment.startLoader(DataRange.CUSTOM_RANGE_ID, fragment);
                    fragment.actionBarAdapter.refresh(fragment.getActivity());
                    fragment.actionBarSpinner.onDetachedFromWindow();
                    // Reselects the spinner to whatever interval SyncInterval now holds, which was
                    // just set to the custom range.
                    fragment.actionBarSpinner.setSelection(SyncInterval.getInterval());
                }
            } else if (key.equals("free_minutes")) {
                // Missing allowance values read as 0.
                fragment.setCallsAllowance(sharedPreferences.getInt(key, 0));
            } else if (key.equals("free_sms")) {
                fragment.setSmsAllowance(sharedPreferences.getInt(key, 0));
            } else if (key.equals("free_data")) {
                fragment.setDataAllowance(sharedPreferences.getInt(key, 0));
            } else if (key.equals("synced_time")) {
                // Reload models on sync change.
                if (fragment.billsEnabled) {
                    int startDate = sharedPreferences.getInt("billing_period", 0);
                    TariffData.loadModelsSafely(fragment.getActivity(), startDate, fragment.planModelsListener);
                    if (TariffData.getSelectedPlanName(fragment.getActivity()) != null) {
                        TariffData.loadSubscribedBillModelSafely(fragment.getActivity(), fragment.billSubscriptionListener, true);
                    }

                }
            }
        }
    }
}
