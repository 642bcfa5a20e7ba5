package com.torviren.quavero.util;

import java.util.Arrays;

/**
 * ordinalSuffix comes from FormatUtils.
 */
public class MiscUtils extends FormatUtils {

    /**
     * Null reads as 0.
     */
    public static long unboxLong(Long value) {
        return value == null ? 0L : value;
    }

    public static int unboxInt(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * One hash of all the values, e.g. for a loader id.
     */
    public static int hashOf(Object... values) {
        return Arrays.hashCode(values);
    }
}
