/*
 * Accepts bill entries that fall within one billing month, anchored by the first entry checked
 * after construction or reset. That entry is accepted outright and sets the period. The period
 * runs from the billing-cycle start that DataRange derives from its date and the configured cycle
 * day, to one month later. Later entries pass only if start <= date < end.
 */
package com.torviren.quavero.tariff.validity;

import android.content.Context;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.tariff.billentries.BillEntry;

import java.util.Calendar;
import java.util.Date;

public class MonthValidity extends Validity {
	private int mLastEntryValue = -1;
    private Date mBillingPeriodStart = new Date();
    private Date mBillingPeriodEnd = new Date();

	public MonthValidity() {
	}

	public MonthValidity(MonthValidity v) {
		super();
		mLastEntryValue = v.mLastEntryValue;
	}

	@Override
	public boolean isValid(Context ctx, BillEntry entry) {
        //The first entry opens a billing month; later entries must fall within it
        if(mLastEntryValue == -1){
            mLastEntryValue = 1;
            // The Context is used only here, to read the billing cycle day.
            Calendar billingCycle = DataRange.getBillingCycleCalendar(entry.date, DataRange.getBillingCycleDay(ctx));

            mBillingPeriodStart = new Date(billingCycle.getTimeInMillis());

            //add 1 month for billing cycle end
            billingCycle.add(Calendar.MONTH, 1);
            // Calendar.add clamps to the month's last day, e.g. a start on Jan 31 ends on Feb 28
            // or 29.
            mBillingPeriodEnd = new Date(billingCycle.getTimeInMillis());
            return true;
        } else{
            //check if entry lies within billing period
            if((entry.date.equals(mBillingPeriodStart) || entry.date.after(mBillingPeriodStart))
                    && entry.date.before(mBillingPeriodEnd)){

                return true;
            }
        }
		return false;
	}

	@Override
	public void reset() {
		mLastEntryValue = -1;
	}

	@Override
	public String toString() {
		return "MonthValidity []" + super.toString();
	}

	@Override
	public Validity deepCopy() {
		return new MonthValidity(this);
	}

}
