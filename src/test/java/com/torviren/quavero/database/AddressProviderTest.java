/*
 * A call stored before any location was known gets its sub-area, area and country filled in once
 * AddressProvider finds an address. The geocoder is shadowed to answer with one Lahore address for
 * any coordinates, and the location manager is given a last network fix. Starting the provider
 * leads, on its own thread, to a start request for ObservingPopulationService; the test finds that
 * request, runs the service and idles its looper, then reads the Calls row.
 */
package com.torviren.quavero.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torviren.quavero.PhoneHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The Config makes Robolectric use LahoreGeocoder in place of Geocoder for every test of this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressProviderTest.LahoreGeocoder.class)
public class AddressProviderTest {

    /** The Geocoder of a phone in Lahore. */
    @Implements(Geocoder.class)
    public static class LahoreGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets code that checks for one go on to look up the
            // address.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored, so every lookup gets this one address.
            Address address = new Address(Locale.US);
            address.setSubAdminArea("Lahore");
            address.setAdminArea("Punjab");
            address.setCountryName("Pakistan");
            return Collections.singletonList(address);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rowsStoredBeforeTheAddressWasKnownGetItOnceFound() throws Exception {
        PhoneHistory.install();
        PhoneHistory.addCall(context, "+923001234567", 1700000000000L, 20, 2);
        UsageDatabase db = UsageDatabase.getInstance(context);
        db.getWritableDatabase();

        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // The coordinates only need to exist; the shadowed geocoder answers the same for any.
        here.setLatitude(31.5);
        here.setLongitude(74.3);
        // The network provider is enabled and given a last known location, so the lookup has a fix
        // to read.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        ServiceController<AddressProvider> provider = Robolectric.buildService(AddressProvider.class).create();
        provider.startCommand(0, 1);
        // The client connects, then the fused provider hands over the location.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The Geocoder answers on the provider's own thread, which then asks for the rows' update.
        Intent update = null;
        // Polls up to 500 times, about ten milliseconds apart, draining the started-service queue
        // each pass and keeping the request for ObservingPopulationService.
        for (int i = 0; i < 500 && update == null; i++) {
            Thread.sleep(10);
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(ObservingPopulationService.class.getName())) {
                    update = started;
                }
            }
        }
        ServiceController<ObservingPopulationService> population =
                Robolectric.buildService(ObservingPopulationService.class, update).create().startCommand(0, 1);
        // The population service works on its own looper, so that looper is idled before the row
        // is read.
        shadowOf(population.get().looper).idle();

        Cursor calls = db.getReadableDatabase().rawQuery("SELECT sub_area, area, country FROM Calls", null);
        // Only one call was seeded, so the first row is that call.
        calls.moveToFirst();
        assertEquals("Lahore", calls.getString(0));
        assertEquals("Punjab", calls.getString(1));
        assertEquals("Pakistan", calls.getString(2));
        calls.close();
        // Destroying the service ends its work once the checks are done.
        population.destroy();
    }
}
