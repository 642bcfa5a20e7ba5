/*
 * Reads country and carrier details from the telephony service. The country code comes from the
 * SIM, then from the network, then defaults to "US".
 */
package com.torviren.quavero.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtils {


    public static String getSimOrNetworkCountry(Context ctx){

        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        // Get the sim iso code
        String iso = manager.getSimCountryIso();
        String networkIso = manager.getNetworkCountryIso();

        // Only null triggers the fallback; an empty ISO string is returned as it is.
        if(iso == null)
            iso = networkIso;

        // CountryCodes.isSupportedCountry upper-cases its input, so the case of the code does not
        // matter there.
        if(iso == null)
            iso = "US";

        return iso;
    }


    public static String getCarrierName(Context ctx){
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Name of the network operator the device is registered on.
        return manager.getNetworkOperatorName();
    }
}
