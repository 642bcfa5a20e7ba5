package com.torviren.quavero.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Waits for a network connection: it registers itself for connectivity changes when made and
 * unregisters once the device is connected.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    final Context context;

    public ConnectivityReceiver(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isConnected(this.context)) {
            this.context.unregisterReceiver(this);
        }
    }
}
