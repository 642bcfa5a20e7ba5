/*
 * Returns a period that starts at epoch zero and ends at DateTimeUtils.startOfYear of the moment
 * one year from now.
 */
package com.torviren.quavero;

import android.content.Context;

import com.torviren.quavero.triggers.PeriodProvider;
import com.torviren.quavero.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Locale;

final class YearAheadRange extends PeriodProvider {
    @Override
    public long[] getPeriodBounds(Context context) {
        Calendar cal = Calendar.getInstance(Locale.US);
        // The year is added before startOfYear, so the end comes from next year.
        cal.add(Calendar.YEAR, 1);
        return new long[]{0, DateTimeUtils.startOfYear(cal.getTimeInMillis())};
    }
}
