package com.torviren.quavero.database;

import static com.torviren.quavero.util.Constants.areaKey;
import static com.torviren.quavero.util.Constants.countryKey;
import static com.torviren.quavero.util.Constants.subAreaKey;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.torviren.quavero.util.NetworkUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the address the phone is at, for the location columns of the usage rows: it asks the fused
 * location provider for a location and the Geocoder for its address. The last address found is
 * kept in the preferences; a new one is looked up when it is an hour old.
 */
public class AddressProvider extends Service implements GoogleApiClient.ConnectionCallbacks {

    static final String TAG = "AddressProvider";
    private static final long maxAge = 60 * 60 * 1000L;
    /** Tables that stored rows without a fresh address; their rows are filled in once it comes. */
    private static final Set<Uri> waitingUris = new HashSet<Uri>();
    private static long lastStart;

    Context context;
    Location location;
    private NetworkReceiver networkReceiver;
    private GoogleApiClient apiClient;
    private LocationListener locationListener;

    public static void start(Context context) {
        lastStart = System.currentTimeMillis();
        context.startService(new Intent(context, AddressProvider.class));
    }

    /**
     * The last address found, or null. When it is missing or old, a new lookup starts.
     */
    public static Address getCachedAddress(Context context, Uri uri) {
        SharedPreferences prefs = preferences(context);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong("time", 0) > maxAge) {
            if (uri != null) {
                synchronized (waitingUris) {
                    waitingUris.add(uri);
                }
            }
            if (now - lastStart > maxAge) {
                start(context);
            }
        }
        if (!prefs.contains(countryKey)) {
            return null;
        }
        Address address = new Address(Locale.getDefault());
        address.setSubAdminArea(prefs.getString(subAreaKey, null));
        address.setAdminArea(prefs.getString(areaKey, null));
        address.setCountryName(prefs.getString(countryKey, null));
        return address;
    }

    /**
     * The address held by the location columns of the cursor's row.
     */
    public static Address addressFromCursor(Cursor cursor) {
        Address address = new Address(Locale.getDefault());
        address.setSubAdminArea(cursor.getString(cursor.getColumnIndexOrThrow(subAreaKey)));
        address.setAdminArea(cursor.getString(cursor.getColumnIndexOrThrow(areaKey)));
        address.setCountryName(cursor.getString(cursor.getColumnIndexOrThrow(countryKey)));
        return address;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (location != null) {
            startFetchAddress();
        } else if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(new ConnectionFailedListener(this))
                    .build();
            apiClient.connect();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        locationListener = new LocationUpdateListener(this);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
                locationListener);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
        apiClient.disconnect();
    }

    /**
     * Looks up the address of the location on a background thread. Without a network it waits for
     * one.
     */
    void startFetchAddress() {
        if (!NetworkUtils.isConnected(context)) {
            if (networkReceiver == null) {
                networkReceiver = new NetworkReceiver(this, context);
            }
            return;
        }
        final Location at = location;
        new Thread(TAG) {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(at.getLatitude(), at.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        saveAddress(context, addresses.get(0));
                    }
                } catch (IOException e) {
                    Log.w(TAG, "address lookup failed", e);
                } finally {
                    stopSelf();
                }
            }
        }.start();
    }

    /**
     * Keeps the address and fills it into the rows of the tables that waited for it.
     */
    static void saveAddress(Context context, Address address) {
        preferences(context).edit()
                .putString(subAreaKey, address.getSubAdminArea())
                .putString(areaKey, address.getAdminArea())
                .putString(countryKey, address.getCountryName())
                .putLong("time", System.currentTimeMillis())
                .commit();
        Set<Uri> uris;
        synchronized (waitingUris) {
            uris = new HashSet<Uri>(waitingUris);
            waitingUris.clear();
        }
        for (Uri uri : uris) {
            ObservingPopulationService.updateLocations(context, uri);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
