/*
 * Handles a location fix for AddressProvider: stores it on the provider and stops further updates,
 * then starts an address lookup when a Geocoder is present, or stops the service when none is.
 */
package com.torviren.quavero.database;

import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

class LocationUpdateListener implements com.google.android.gms.location.LocationListener {

    final AddressProvider provider;

    LocationUpdateListener(AddressProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.d(AddressProvider.TAG, "Location Updated " + location.toString());

        provider.location = location;
        provider.stopLocationUpdates();

        // Updates are stopped even for a null location, in which case neither branch runs.
        if (provider.location != null) {
            if (!Geocoder.isPresent()) {
                provider.stopSelf();
            } else {
                provider.startFetchAddress();
            }
        }
    }
}
