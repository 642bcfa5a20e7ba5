/*
 * Returns the current billing cycle as {start, end} epoch millis, with the end one calendar month
 * after the start that DataRange derives from the Context.
 */
package com.torviren.quavero.triggers;

import android.content.Context;

import com.torviren.quavero.DataRange;

import java.util.Calendar;

public class MonthPeriodProvider extends PeriodProvider {
    @Override
    public long[] getPeriodBounds(Context context) {
        long startTime = DataRange.getBillingCycleCalendar(context).getTimeInMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);
        c.add(Calendar.MONTH, 1);
        return new long[] { startTime, c.getTimeInMillis() };
    }
}
