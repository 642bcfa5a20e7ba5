package com.torviren.quavero.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torviren.quavero.SettingsActivity;

public class SyncInterval {
    /**
     * In-memory only: starts at 0 and is neither read from nor written to preferences here.
     */
    private static int interval;

    public static void setInterval(int newInterval) {
        interval = newInterval;
    }

    public static int getInterval() {
        return interval;
    }

    /**
     * Reads the interval setting from the default preferences.
     *
     * @param context the context of the app
     * @return the interval setting
     */
    public static int getIntervalPref(Context context) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored as a string. A missing value reads as 4, and a non-numeric one
        // throws NumberFormatException.
        return Integer.parseInt(sharedPrefs.getString(SettingsActivity.DATE_RANGE_SELECTION_KEY.toString(), "4"));
    }
}
