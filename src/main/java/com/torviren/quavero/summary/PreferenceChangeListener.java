/*
 * Reacts to any shared preference change by posting a model reload one second later on the
 * fragment's view. This happens only when "no_mobile_data_usage" is true and a "mobile_data_usage"
 * key exists.
 */
package com.torviren.quavero.summary;

import android.content.SharedPreferences;
import android.text.format.DateUtils;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final SummaryFragment fragment;

    PreferenceChangeListener(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean noDataUsage = sharedPreferences.getBoolean("no_mobile_data_usage", false);
        boolean hasDataUsage = sharedPreferences.contains("mobile_data_usage");
        if (noDataUsage && hasDataUsage) {
            // The changed key is ignored, so every change made while both conditions hold posts
            // another delayed reload.
            fragment.getView().postDelayed(new DelayedRefreshRunnable(this), DateUtils.SECOND_IN_MILLIS);
        }
    }
}
