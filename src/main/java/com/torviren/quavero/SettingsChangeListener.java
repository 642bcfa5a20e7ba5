package com.torviren.quavero;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.widget.NumberPreference;

/**
 * A preference value change listener that updates the preference's summary
 * to reflect its new value.
 */
final class SettingsChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();
        Context context = preference.getContext();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when the value is not among the entry values, and the summary is then
            // cleared.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

            String key = preference.getKey();
            // Still the previous value, because this listener runs before the new one is stored.
            String oldValue = ((ListPreference) preference).getValue();

            if (!TextUtils.isEmpty(oldValue) && !oldValue.equals(stringValue)) {

                if (key.equals("country")) {
                }
            }


        } else if (preference instanceof NumberPreference) {
            // A number preference must deliver an Integer, otherwise this cast throws.
            preference.setSummary(context.getString(R.string.billing_cycle_start, FormatUtils.ordinalSuffix((Integer) value)));
        } else {
            // For other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Logged for every change, whatever the preference type.
        AnalyticsTracker.logEventWithCategory(context, context.getString(R.string.screen_setting), StatsCategory.BillingStats.getLabel(), context.getString(R.string.action_billing_periods_selection));

        // Returning true lets the new value be saved.
        return true;
    }
}
