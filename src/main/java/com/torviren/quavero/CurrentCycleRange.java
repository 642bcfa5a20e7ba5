/*
 * Returns one billing cycle that starts at the calendar DataRange builds for the context and ends
 * one calendar month later.
 */
package com.torviren.quavero;

import android.content.Context;

import com.torviren.quavero.triggers.PeriodProvider;

import java.util.Calendar;

final class CurrentCycleRange extends PeriodProvider {
    @Override
    public long[] getPeriodBounds(Context context) {
        Calendar cal = DataRange.getBillingCycleCalendar(context);
        final long startTime = cal.getTimeInMillis();
        // Calendar.add clamps the day, so a cycle starting 31 January ends on the last day of
        // February.
        cal.add(Calendar.MONTH, 1);
        return new long[]{startTime, cal.getTimeInMillis()};
    }
}
