/*
 * Grouping key function that returns the WEEK_OF_MONTH of an entry's timestamp, using a US-locale
 * calendar in which weeks start on Sunday.
 */
package com.torviren.quavero.phone;

import com.torviren.quavero.util.KeyFunction;

import java.util.Calendar;
import java.util.Locale;

final class WeekKeyFunction extends KeyFunction {
    /**
     * One Calendar is reused for every call, so a single instance must not be used from several
     * threads at once.
     */
    Calendar calendar = Calendar.getInstance(Locale.US);

    @Override
    public Object apply(Object entry) {
        return getWeekKey((TimedEntry) entry);
    }

    public Integer getWeekKey(TimedEntry entry) {
        calendar.setTimeInMillis(entry.timestamp);
        return calendar.get(Calendar.WEEK_OF_MONTH);
    }
}
