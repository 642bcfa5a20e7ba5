/*
 * Extends ConnectivityReceiver so that, after the base class handles a broadcast, AddressProvider
 * is started again whenever the provider's context reports a network connection.
 */
package com.torviren.quavero.database;

import android.content.Context;
import android.content.Intent;

import com.torviren.quavero.util.ConnectivityReceiver;
import com.torviren.quavero.util.NetworkUtils;

class NetworkReceiver extends ConnectivityReceiver {

    final AddressProvider provider;

    NetworkReceiver(AddressProvider provider, Context context) {

        super(context);
        this.provider = provider;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Checks the provider's stored context, not the broadcast's.
        if (NetworkUtils.isConnected(provider.context)) {

            AddressProvider.start(provider.context);
        }
    }
}
