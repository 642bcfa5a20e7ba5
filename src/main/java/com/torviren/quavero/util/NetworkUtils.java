/*
 * Answers network questions from system services and shows a no-connection dialog. isConnected and
 * its alias isNetworkConnected read the active network from ConnectivityManager.
 * getNetworkGeneration maps TelephonyManager's current network type to an entry of NETWORK_TYPES,
 * and showWifiDialog offers the Wi-Fi settings.
 */
package com.torviren.quavero.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.torviren.quavero.R;

public class NetworkUtils {

    /**
     * The generations getNetworkGeneration can report.
     */
    public static final String[] NETWORK_TYPES = {"2G", "3G", "4G"};

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no default network getActiveNetworkInfo gives null, which counts as not connected.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isConnected(context);
    }

    /**
     * The generation of the mobile network the phone is on, or null when it is none of them.
     */
    public static String getNetworkGeneration(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each group of cases falls through to one return; e.g. NETWORK_TYPE_HSPAP returns
        // NETWORK_TYPES[1], "3G". Types not listed, unknown included, give null, so callers must
        // handle null.
        switch (manager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                // Indices tie each result to NETWORK_TYPES, so reordering that array changes what
                // every case returns.
                return NETWORK_TYPES[0];
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NETWORK_TYPES[1];
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_TYPES[2];
            default:
                return null;
        }
    }

    /**
     * Tells the user there is no connection and offers the Wi-Fi settings.
     */
    public static void showWifiDialog(final FragmentActivity activity) {
        // activity must still be able to show a window. Cancel only dismisses the dialog, while
        // the positive button leaves the app for the system Wi-Fi settings.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_no_connection)
                .setMessage(R.string.message_no_connection)
                .setPositiveButton(R.string.action_wifi_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
