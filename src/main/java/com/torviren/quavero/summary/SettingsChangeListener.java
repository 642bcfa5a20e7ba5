package com.torviren.quavero.summary;

import android.content.SharedPreferences;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.util.SyncInterval;

/**
 * Refreshes the summary when charging, billing-cycle, custom-range, free-allowance or sync
 * preferences change. Changes are ignored while the fragment is detached.
 */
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
                    // Charge-mode and pulse keys reload data for the range currently selected in
                    // the spinner.
                    fragment.onDetRangeSelected(fragment.rangeSpinner.getSelectedItemPosition(), fragment);
                }
            } else if (key.equals(SettingsActivity.BILLING_CYCLE_KEY)) {
                // Reload data on these changes.
                if (fragment.getView() != null) {
                    // The stored interval is set before reloading and refreshing the adapter, so
                    // the reload and the range list see the same range.
                    SyncInterval.setInterval(DataRange.CUSTOM_RANGE_ID);
                    fragment.onDetRangeSelected(DataRange.CUSTOM_RANGE_ID, fragment);
                    fragment.rangeAdapter.refresh(fragment.getActivity());
                    fragment.rangeSpinner.onDetachedFromWindow();
                    if (fragment.billsEnabled) {
                        // The billing start day defaults to 0 when unset. Plan models reload for
                        // that start, and the subscribed bill reloads only if a plan is selected.
                        int startDate = sharedPreferences.getInt("billing_period", 0);
                        TariffData.loadModelsSafely(fragment.getActivity(), startDate, fragment.plansListener);
                        if (TariffData.getSelectedPlanName(fragment.getActivity()) != null) {
                            TariffData.loadSubscribedBillModelSafely(fragment.getActivity(), fragment.subscribedPlanListener, true);
                        }
                    }
                }
            } else if (key.equals("customStartDate") || key.equals("customEndDate")) {
                // Reload data on these changes.
                if (fragment.getView() != null) {
                    SyncInterval.setInterval(DataRange.BILLING_CYCLE_ID);
                    fragment.onDetRangeSelected(DataRange.BILLING_CYCLE_ID, fragment);
                    fragment.rangeAdapter.refresh(fragment.getActivity());
                    fragment.rangeSpinner.onDetachedFromWindow();
                    // The spinner is re-selected from the stored interval after the adapter
                    // refresh.
                    fragment.rangeSpinner.setSelection(SyncInterval.getInterval());
                }
            } else if (key.equals("free_minutes")) {
                // Free allowances default to 0 when the key is absent.
                fragment.setFreeMinutes(sharedPreferences.getInt(key, 0));
            } else if (key.equals("free_sms")) {
                fragment.setFreeSms(sharedPreferences.getInt(key, 0));
            } else if (key.equals("free_data")) {
                fragment.setFreeData(sharedPreferences.getInt(key, 0));
            } else if (key.equals("synced_time")) {
                // Reload models on sync change.
                if (fragment.billsEnabled) {
                    // A new sync reloads plan models the same way a billing-cycle change does.
                    int startDate = sharedPreferences.getInt("billing_period", 0);
                    TariffData.loadModelsSafely(fragment.getActivity(), startDate, fragment.plansListener);
                    if (TariffData.getSelectedPlanName(fragment.getActivity()) != null) {
                        TariffData.loadSubscribedBillModelSafely(fragment.getActivity(), fragment.subscribedPlanListener, true);
                    }

                }
            }
        }
    }
}
