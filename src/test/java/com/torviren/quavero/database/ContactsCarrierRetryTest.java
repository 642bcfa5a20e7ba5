package com.torviren.quavero.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.util.CredentialProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsCarrierRetryTest {

    @Rule
    public final TestPhone phone = new TestPhone().served("pk");
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Overwrites the root URL that the lookups read, replacing the one the rule stored when it
     * started the server.
     */
    private void rootUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(CredentialProvider.KEY_ROOT_URL, url).commit();
    }

    @Test
    public void aLookupThatFoundNoHostIsRetriedWhenTheNetworkComesBack() throws Exception {
        // A host under the .invalid domain never resolves, so the lookup cannot find a host.
        rootUrl("http://carriers.invalid/_ah/api/");
        PhoneHistory.addCall(context, "03001234567", 1700000000000L, 20, 2);
        UsageDatabase db = UsageDatabase.getInstance(context);
        db.getWritableDatabase();
        SettingsActivity.setUserId(context, "user");
        ComponentName receiver = new ComponentName(context, ContactsTable.ConnectivityChangeReceiver.class);
        PackageManager packages = context.getPackageManager();

        db.contactsTable.load(null);
        // The failed lookup leaves the connectivity receiver enabled, so a later network change
        // can retry.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(receiver));

        rootUrl(phone.server.getRootUrl());
        // The receiver is called directly with a connectivity intent in place of a broadcast from
        // the system.
        new ContactsTable.ConnectivityChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ContactsTable.LoadCarriersService service =
                Robolectric.buildService(ContactsTable.LoadCarriersService.class, started).create().get();
        // onHandleIntent runs on the test thread here, so the lookup is done before the checks
        // below.
        service.onHandleIntent(started);

        assertEquals("Mobilink", DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT carrier_name FROM Contacts", null));
        // Once the carrier is found the receiver is disabled, so later network changes start no
        // more lookups.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(receiver));
    }
}
