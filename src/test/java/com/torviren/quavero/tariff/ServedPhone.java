package com.torviren.quavero.tariff;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.util.CredentialProvider;

import java.io.File;

/** An Indian phone whose app talks to the server stand-in, for the tariff engine's tests. */
class ServedPhone {

    static StandInServer start(Context context) throws Exception {
        PhoneHistory.install();
        StandInServer server = StandInServer.start(new File("stubs/server"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(CredentialProvider.KEY_ROOT_URL, server.getRootUrl()).commit();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        return server;
    }

    static void stop(Context context, StandInServer server) {
        TariffData.shutdownAndClearCaches(context);
        server.stop();
    }
}
