/*
 * Applies the same anchored-period check as the one-day rule, but the window spans the exposed
 * days count. The first isValid call after construction or reset fixes midnight of that entry's
 * day as the start, and days calendar days later as the exclusive end. Later calls compare entries
 * to those bounds.
 */
package com.torviren.quavero.tariff.validity;

import android.content.Context;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

import java.util.Calendar;
import java.util.Date;

public class DaysValidity extends Validity {
    private int mLastEntryValue = -1;
    private Date mBillingPeriodStart = new Date();
    private Date mBillingPeriodEnd = new Date();
    /**
     * Counts how many periods have been opened; each isValid call that follows a reset adds one.
     */
    public int times=0;

    @Expose
    public int days;
    /***
     * Constructor
     */
    public DaysValidity(){
    }
    public DaysValidity(DaysValidity v){
        super();
        this.days=v.days;
        this.mLastEntryValue=v.mLastEntryValue;

    }

    @Override
    public boolean isValid(Context ctx, BillEntry entry) {


        //The period starts at midnight of the first entry's day and lasts the given number of days
        if (mLastEntryValue == -1) {
            mLastEntryValue = 1;
            times++;
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(entry.date);
            startCal.add(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY) - startCal.get(Calendar.HOUR_OF_DAY));
            startCal.add(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE) - startCal.get(Calendar.MINUTE));
            startCal.add(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND) - startCal.get(Calendar.SECOND));
            startCal.add(Calendar.MILLISECOND, startCal.getActualMinimum(Calendar.MILLISECOND) - startCal.get(Calendar.MILLISECOND));

            mBillingPeriodStart = new Date(startCal.getTimeInMillis());

            // Adding calendar days keeps the end at midnight local time, e.g. days = 3 from 00:00
            // on the 10th ends at 00:00 on the 13th.
            startCal.add(Calendar.DATE, days);
            mBillingPeriodEnd = new Date(startCal.getTimeInMillis());
        }

        // The start is inclusive and the end exclusive, so an entry at exactly the end midnight
        // fails; with days = 0 start equals end and no entry passes.
        return (entry.date.equals(mBillingPeriodStart) || entry.date.after(mBillingPeriodStart))
                && entry.date.before(mBillingPeriodEnd);
    }

    @Override
    public void reset() {
        mLastEntryValue = -1;
    }

    @Override
    public String toString() {
        return "DayValidity [mLastEntryValue=" + mLastEntryValue + ", value=" + value + "]";
    }

    @Override
    public Validity deepCopy() {
        return new DaysValidity(this);
    }
}
