/*
 * Caps how many bill entries pass: each call to accept counts one entry, whatever its value, and
 * the limiter turns dirty once the count exceeds limit; reset clears the count for a new run.
 */
package com.torviren.quavero.tariff.limiters;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

public class EntriesLimiter extends Limiter{

    @Expose
    private int limit;
    private int mCount;

    public EntriesLimiter() {

    }

    /**
     * Creates a deep copy of {@code other}
     *
     */
    public EntriesLimiter(EntriesLimiter other) {
        // mCount is not copied, so a copy starts counting from zero.
        this.limit = other.limit;
    }

	public EntriesLimiter(int limit){
		this.limit = limit;
	}
	
	@Override
	public boolean accept(BillEntry entry, boolean ignored) {
		// Counting comes before the check, so with limit 3 the first three entries return true,
		// while the fourth returns false and leaves isDirty true.
		mCount++;
        return !isDirty();
	}
	
	@Override
	public boolean isDirty() {
		return mCount > this.limit;
	}

	@Override
	public void reset() {
		mCount = 0;
	}

    @Override
    public String produceCalculationMechanism(String s) {
        String entryText = "";
        if (s.equalsIgnoreCase("call")) {
            entryText = limit+" calls";
        } else if (s.equalsIgnoreCase("sms")) {
            entryText = limit+" sms";
        } else if (s.equalsIgnoreCase("data")) {
            entryText = limit+" MB";
        }
        return super.produceCalculationMechanism(s) + " " + entryText;
    }

    @Override
    public Limiter deepCopy() {
        return new EntriesLimiter(this);
    }
}
