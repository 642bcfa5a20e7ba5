/*
 * Reacts to preference changes for TabbedActivity. A change to the billing cycle, custom start
 * date or custom end date re-reads the selected range, pushes it into the pager and refreshes the
 * spinner. A call_pulse change only makes the pager update its pages.
 */
package com.torviren.quavero;

import android.content.SharedPreferences;

import com.torviren.quavero.util.SyncInterval;

class PreferenceChangeHandler implements SharedPreferences.OnSharedPreferenceChangeListener {
    final TabbedActivity activity;

    PreferenceChangeHandler(TabbedActivity activity) {
        this.activity = activity;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(SettingsActivity.BILLING_CYCLE_KEY) || key.equals("customStartDate") || key.equals("customEndDate")) {
            // The spinner position indexes DataRange.values(), so the spinner entries and that
            // array must stay in the same order.
            DataRange dataRange = DataRange.values()[activity.actionBarSpinner.getSelectedItemPosition()];
            // setDataRange must come before notifyDataSetChanged, because the adapter's
            // getItemPosition pushes the stored range into existing pages during that notify.
            activity.pagerAdapter.setDataRange(dataRange);
            activity.pagerAdapter.notifyDataSetChanged();
            activity.spinnerAdapter.refresh(activity);
            activity.actionBarSpinner.onDetachedFromWindow();
            // After the refresh, the spinner is set to the position returned by
            // SyncInterval.getInterval, not to the position read above.
            activity.actionBarSpinner.setSelection(SyncInterval.getInterval());
        } else if (key.equals("call_pulse")) {
            activity.pagerAdapter.notifyDataSetChanged();
        }
    }
}
