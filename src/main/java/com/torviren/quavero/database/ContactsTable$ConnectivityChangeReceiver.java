package com.torviren.quavero.database;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Enabled only while a carrier lookup is waiting for the network.
 */
public class ContactsTable$ConnectivityChangeReceiver extends BroadcastReceiver {
    private static ComponentName componentName(Context ctx) {
        return new ComponentName(ctx, ContactsTable$ConnectivityChangeReceiver.class);
    }

    static void setEnabled(Context ctx, boolean enable) {
        // 1 and 2 are COMPONENT_ENABLED_STATE_ENABLED and DISABLED; the final 1 is DONT_KILL_APP.
        ctx.getPackageManager().setComponentEnabledSetting(componentName(ctx), enable ? 1 : 2, 1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            ContactsTable$LoadCarriersService.start(context);
            // Disables itself after starting the service, so one reconnect starts one load.
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ContactsTable$ConnectivityChangeReceiver.class), 2, 1);
        }
    }
}
