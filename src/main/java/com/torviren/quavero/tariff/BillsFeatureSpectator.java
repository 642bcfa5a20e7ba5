/*
 * Tells whether bill features are on for a country code by binary search over a fixed sorted list.
 */
package com.torviren.quavero.tariff;

import java.util.Arrays;
import java.util.Locale;

public class BillsFeatureSpectator {

    private static String[] mIsos = {"PK", "TR", "IN", "OM"};

    static {
        // binarySearch needs a sorted array.
        Arrays.sort(mIsos);
    }

    public static boolean isBillsOnInCountry(String countryIso) {
        return Arrays.binarySearch(mIsos, countryIso.toUpperCase(Locale.US)) > -1;
    }
}
