package com.torviren.quavero.tariff.limiters;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

public class ValueLimiter extends Limiter{
	
	@Expose
	public int limit;
	@Expose
	public int pulse;
	public int mTotalValue;

    public ValueLimiter() {

    }

    /**
     * Creates a deep copy of {@code other}
     *
     */
    public ValueLimiter(ValueLimiter other) {
        // mTotalValue is not copied, so the copy starts at zero.
        this.limit = other.limit;
        this.pulse = other.pulse;
    }

	public ValueLimiter(int limit, int pulse){
		this.limit = limit;
		this.pulse = pulse;
	}

	@Override
	public boolean accept(BillEntry entry, boolean roundUp) {
		// Rounding up to whole pulses: value 61 with pulse 60 adds 120. pulse must be nonzero
		// here. Otherwise the raw value is added.
		if (roundUp){
			/* Round the value up to whole pulses. */
			mTotalValue += (int) ((entry.calculationValue + pulse - 1L) / pulse) * pulse;
		}else{
		    mTotalValue += entry.calculationValue;
		}
        return !isDirty();
	}

	@Override
	public boolean isDirty() {
		// Strictly greater, so reaching exactly limit still accepts.
		return mTotalValue > limit;
	}

	@Override
	public void reset() {
		mTotalValue = 0;
	}

	@Override
	public long getBillableValue(BillEntry entry) {
		// The part of this entry over the limit, valid after accept has added it. With limit 100,
		// a 50 entry bringing the total to 130 gives 50 - 130 + 100 = 20.
		return entry.calculationValue - mTotalValue + limit;
	}

    @Override
    public String produceCalculationMechanism(String s) {
        String entryText = "";
        if (s.equalsIgnoreCase("call")) {
            // Integer division: a call limit of 90 shows "1 mins". Data is divided by 1024 before
            // being shown as MB.
            entryText = limit/60+" mins";
        } else if (s.equalsIgnoreCase("sms")) {
            entryText = limit+" sms";
        } else if (s.equalsIgnoreCase("data")) {
            entryText = limit/1024+" MB";
        }
        return super.produceCalculationMechanism(s) + " " + entryText;
    }

    @Override
    public Limiter deepCopy() {
        return new ValueLimiter(this);
    }
}
