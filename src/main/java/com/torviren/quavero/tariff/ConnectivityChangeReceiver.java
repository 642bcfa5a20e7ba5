package com.torviren.quavero.tariff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.torviren.quavero.util.CountryCodes;
import com.torviren.quavero.util.TelephonyUtils;

/**
 * Waits for connectivity, starts the tariff download once, then stops listening.
 */
class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static ConnectivityChangeReceiver instance = null;

    static void register(Context context) {
        if (instance == null) {
            instance = new ConnectivityChangeReceiver();
            // Registered on the application context and only once, so it outlives the caller.
            context.getApplicationContext().registerReceiver(instance,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    static void unregister(Context context) {
        if (instance != null) {
            context.getApplicationContext().unregisterReceiver(instance);
            instance = null;
        }
    }

    private ConnectivityChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without connectivity leaves the receiver registered for the next change.
        if (TariffData.hasConnectivity(context)) {
            // Unregisters first so later broadcasts cannot start the loaders again.
            unregister(context);

            String country = TelephonyUtils.getSimOrNetworkCountry(context);

            // A supported country without the ISO flag loads STD codes first. Otherwise packages
            // load directly.
            if (CountryCodes.isSupportedCountry(country) && !CountryCodes.hasIsoFlag(context, country)) {
                LoadSTDsTask.startIfNotRunning(context, country);
            } else {
                LoadPackagesTask.startIfNotRunning(context);
            }
        }
    }
}
