/*
 * Returns a one-week period, from DateTimeUtils.startOfWeek of now to startOfWeek of the same
 * moment one week later, using a US-locale calendar.
 */
package com.torviren.quavero;

import android.content.Context;

import com.torviren.quavero.triggers.PeriodProvider;
import com.torviren.quavero.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Locale;

final class ThreeMonthRange extends PeriodProvider {
    @Override
    public long[] getPeriodBounds(Context context) {
        Calendar cal = Calendar.getInstance(Locale.US);
        final long startTime = DateTimeUtils.startOfWeek(cal.getTimeInMillis());
        // Adding WEEK_OF_YEAR rolls over year ends, so 29 December plus one week lands on 5
        // January.
        cal.add(Calendar.WEEK_OF_YEAR, 1);
        return new long[]{startTime, DateTimeUtils.startOfWeek(cal.getTimeInMillis())};
    }
}
