package com.torviren.quavero.util;

/**
 * Timestamps as stored in the date columns: milliseconds since the epoch, as the phone's
 * providers store them. The startOf* helpers come from DateTimeUtils.
 */
public class DateUtils2 extends DateTimeUtils {

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * The date column value for a time in milliseconds.
     */
    public static long toLocalTimestamp(long time) {
        return time;
    }

    /**
     * HH:MM:SS, e.g. 3725 gives "01:02:05".
     */
    public static String formatDuration(long seconds) {
        return FormatUtils.formatDuration(null, seconds);
    }
}
