/*
 * Checks an ISO country code against a sorted list of supported codes. It also sets or tests a
 * per-code marker, stored as a boolean under "iso_" plus the code in the "stds" preferences file.
 */
package com.torviren.quavero.util;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

public class CountryCodes {

    private static String[] supportedIsoCodes = {"IN"};

    static {
        // Arrays.binarySearch requires a sorted array, so the list is sorted once when the class
        // loads.
        Arrays.sort(supportedIsoCodes);
    }

    public static boolean isSupportedCountry(String isoCode) {
        // binarySearch returns a non-negative index when the code is found and a negative value
        // otherwise. Upper-casing first lets "in" and "IN" both match.
        return Arrays.binarySearch(supportedIsoCodes, isoCode.toUpperCase(Locale.US)) > -1;
    }

    public static boolean hasIsoFlag(Context ctx, String isoCode) {
        // Only the key's presence is tested, not its stored value.
        return ctx.getSharedPreferences("stds", 0).contains("iso_" + isoCode);
    }

    public static void setIsoFlag(Context ctx, String isoCode) {
        ctx.getSharedPreferences("stds", 0).edit().putBoolean("iso_" + isoCode, true).commit();
    }

}
