/*
 * Truncates a millisecond time to midnight and then moves the day field back to the first day of
 * the week, month or year. Each call uses a fresh Calendar in the default time zone and locale,
 * and that locale also decides the first day of the week.
 */
package com.torviren.quavero.util;

import java.util.Calendar;

/**
 * Start of the day, week, month or year holding a time, in the local time zone.
 */
public class DateTimeUtils {

    public static long startOfDay(long time) {
        return calendarAtStartOfDay(time).getTimeInMillis();
    }

    public static long startOfWeek(long time) {
        Calendar calendar = calendarAtStartOfDay(time);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // Setting the weekday can resolve to a day after time. Stepping back one week keeps the
        // result at or before time.
        if (calendar.getTimeInMillis() > time) {
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
        }
        return calendar.getTimeInMillis();
    }

    public static long startOfMonth(long time) {
        Calendar calendar = calendarAtStartOfDay(time);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static long startOfYear(long time) {
        Calendar calendar = calendarAtStartOfDay(time);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTimeInMillis();
    }

    private static Calendar calendarAtStartOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
