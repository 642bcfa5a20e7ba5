/*
 * Receives Google Play services connection failures for an AddressProvider and takes no action on
 * them, since onConnectionFailed has an empty body.
 */
package com.torviren.quavero.database;

import com.google.android.gms.common.ConnectionResult;

class ConnectionFailedListener implements com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    final AddressProvider provider;

    ConnectionFailedListener(AddressProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
