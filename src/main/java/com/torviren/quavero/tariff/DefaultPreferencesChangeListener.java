package com.torviren.quavero.tariff;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torviren.quavero.SettingsActivity;

/**
 * Marks saved bills obsolete when the billing cycle setting changes.
 */
class DefaultPreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static DefaultPreferencesChangeListener instance = null;

    /**
     * Shared preferences hold listeners only weakly, so the static instance keeps this one
     * reachable.
     */
    static void register(Context context) {
        if (instance == null) {
            instance = new DefaultPreferencesChangeListener(context);

            PreferenceManager.getDefaultSharedPreferences(context)
                    .registerOnSharedPreferenceChangeListener(instance);
        }
    }

    static void unregister(Context context) {
        if (instance != null) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .unregisterOnSharedPreferenceChangeListener(instance);
            instance = null;
        }
    }

    private final Context context;

    private DefaultPreferencesChangeListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the billing cycle key matters here. Other keys are ignored.
        if (key.equals(SettingsActivity.BILLING_CYCLE_KEY)) {
            TariffData.savedBillsObsoleted(context);
        }
    }
}
