/*
 * Returns the current month as a period, from DateTimeUtils.startOfMonth of now to startOfMonth of
 * the same moment one month later.
 */
package com.torviren.quavero;

import android.content.Context;

import com.torviren.quavero.triggers.PeriodProvider;
import com.torviren.quavero.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Locale;

final class TwoMonthRange extends PeriodProvider {
    @Override
    public long[] getPeriodBounds(Context context) {
        Calendar cal = Calendar.getInstance(Locale.US);
        final long startTime = DateTimeUtils.startOfMonth(cal.getTimeInMillis());
        // Calendar.add clamps the day, so 31 January plus one month gives the end of February,
        // which is still in the next month.
        cal.add(Calendar.MONTH, 1);
        return new long[]{startTime, DateTimeUtils.startOfMonth(cal.getTimeInMillis())};
    }
}
