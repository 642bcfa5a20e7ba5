/*
 * Holds app-wide string keys, a fallback "Unknown" label and a cache lifetime. The lifetime is 30
 * seconds in milliseconds, which is 30000.
 */
package com.torviren.quavero.util;

import java.util.concurrent.TimeUnit;

public class Constants {


    public static String versionCodeKey = "com.torviren.quavero.VERSION_CODE";

    public static String areaKey = "area";

    public static String subAreaKey = "sub_area";

    public static String countryKey = "country";

    public static String unknownLabel = "Unknown";

    public static long cacheDuration = TimeUnit.SECONDS.toMillis(30L);

}
