package com.torviren.quavero.util;

import com.torviren.quavero.R;

import java.util.Locale;
import java.util.Random;

/**
 * Icons and colours of the carriers whose plans are compared, by carrier name, and the carriers of
 * each country where bills are shown.
 */
public class CarrierResources {
    private static final String[] CARRIERS = {"airtel", "vodafone", "zong", "omantel", "ooredoo", "friendi"};
    private static final int[] ICONS = {R.drawable.ic_carrier_airtel, R.drawable.ic_carrier_vodafone,
            R.drawable.ic_carrier_zong, R.drawable.ic_carrier_omantel, R.drawable.ic_carrier_ooredoo,
            R.drawable.ic_carrier_friendi};
    private static final int[] COLORS = {R.color.carrier_airtel, R.color.carrier_vodafone, R.color.carrier_zong,
            R.color.carrier_omantel, R.color.carrier_ooredoo, R.color.carrier_friendi};
    private static final Random random = new Random();

    private static int indexOf(String carrier) {
        if (carrier != null) {
            String name = carrier.toLowerCase(Locale.US);
            for (int i = 0; i < CARRIERS.length; i++) {
                if (name.contains(CARRIERS[i])) return i;
            }
        }
        return -1;
    }

    /** The carrier's icon, or 0 for a carrier without one. */
    public static int getCarrierIcon(String carrier) {
        int i = indexOf(carrier);
        return i < 0 ? 0 : ICONS[i];
    }

    /** The carrier's colour resource; grey for a carrier without one. */
    public static int getCarrierColor(String carrier) {
        int i = indexOf(carrier);
        return i < 0 ? R.color.carrier_other : COLORS[i];
    }

    public static int getDashboardIcon(String carrierName) {
        return getCarrierIcon(carrierName);
    }

    /** The icon of one of the country's carriers, chosen at random; 0 for another country. */
    public static int getRandomDashboardIcon(String countryIso) {
        String[] carriers;
        switch (countryIso == null ? "" : countryIso.toUpperCase(Locale.US)) {
            case "IN":
                carriers = new String[]{"airtel", "vodafone"};
                break;
            case "PK":
                carriers = new String[]{"zong"};
                break;
            case "OM":
                carriers = new String[]{"omantel", "ooredoo", "friendi"};
                break;
            case "TR":
                carriers = new String[]{"vodafone"};
                break;
            default:
                return 0;
        }
        return getCarrierIcon(carriers[random.nextInt(carriers.length)]);
    }
}
