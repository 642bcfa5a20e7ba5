/*
 * Decides whether bill entries fall within one calendar day, anchored by the first entry seen. The
 * first isValid call after construction or reset fixes the period from that entry's local midnight
 * to the next midnight. Every later call tests entries against those stored bounds until reset
 * clears the marker.
 */
package com.torviren.quavero.tariff.validity;

import android.content.Context;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.DeepCopyable;

import java.util.Calendar;
import java.util.Date;

//One day validity
public class DayValidity extends Validity{
    /**
     * -1 means no period has been opened yet; isValid sets it to 1 when it fixes the bounds.
     */
    private int mLastEntryValue = -1;
    private Date mBillingPeriodStart = new Date();
    private Date mBillingPeriodEnd = new Date();
    /***
     * Constructor
     */
    public DayValidity(){
    }
    public  DayValidity(DayValidity v){
        super();
        this.mLastEntryValue=v.mLastEntryValue;

    }

    @Override
    public boolean isValid(Context ctx, BillEntry entry) {

        //The period starts at midnight of the first entry's day and lasts one day
        if (mLastEntryValue == -1) {
            mLastEntryValue = 1;

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(entry.date);
            // Adding each field's minimum (0) minus its current value moves the time back to
            // midnight. For example, 14:37:05.250 gets -14 h, -37 min, -5 s and -250 ms, giving
            // 00:00:00.000 of the same day.
            startCal.add(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY) - startCal.get(Calendar.HOUR_OF_DAY));
            startCal.add(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE) - startCal.get(Calendar.MINUTE));
            startCal.add(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND) - startCal.get(Calendar.SECOND));
            startCal.add(Calendar.MILLISECOND, startCal.getActualMinimum(Calendar.MILLISECOND) - startCal.get(Calendar.MILLISECOND));

            mBillingPeriodStart = new Date(startCal.getTimeInMillis());

            startCal.add(Calendar.DATE, 1);
            mBillingPeriodEnd = new Date(startCal.getTimeInMillis());
        }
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
    public DeepCopyable deepCopy() {
        return new DayValidity(this);
    }
}
