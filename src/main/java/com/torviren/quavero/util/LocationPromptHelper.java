/*
 * Asks the user at most once, through a dialog leading to the system location settings, and only
 * while neither the network nor the GPS provider is enabled. A flag in the default shared
 * preferences records that the dialog was shown.
 */
package com.torviren.quavero.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.torviren.quavero.R;

/**
 * Bills tell domestic from roaming usage by the location recorded with it. When no location
 * provider is on, the user is asked once to turn location on.
 */
public class LocationPromptHelper {
    private static final String KEY_LOCATION_PROMPTED = "location_prompted";

    public static void checkLocationPrompt(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Any one of these conditions ends the check: the user was already asked, or either
        // provider is on. A phone with location on therefore never sets the flag.
        if (preferences.getBoolean(KEY_LOCATION_PROMPTED, false)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        // The flag is written before the dialog appears, so declining, dismissing or leaving the
        // screen still counts as asked.
        preferences.edit().putBoolean(KEY_LOCATION_PROMPTED, true).apply();
        // context must be able to show a window, such as an Activity.
        new AlertDialog.Builder(context)
                .setTitle(R.string.location_prompt_title)
                .setMessage(R.string.location_prompt_message)
                .setPositiveButton(R.string.location_prompt_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
