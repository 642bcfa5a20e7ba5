/*
 * Returns today as a period, from startOfDay of the current time to startOfDay of the same moment
 * one day later, using a US-locale calendar.
 */
package com.torviren.quavero;

import android.content.Context;

import com.torviren.quavero.triggers.PeriodProvider;
import com.torviren.quavero.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Locale;

final class DayRange extends PeriodProvider {
    @Override
    public long[] getPeriodBounds(Context context) {
        Calendar cal = Calendar.getInstance(Locale.US);
        final long startTime = DateTimeUtils.startOfDay(cal.getTimeInMillis());
        // The calendar is moved a day ahead before the second startOfDay, so the end is taken from
        // tomorrow.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return new long[]{startTime, DateTimeUtils.startOfDay(cal.getTimeInMillis())};
    }
}
