/*
 * Abstract base for limiters: subclasses must supply accept, while reset, isDirty,
 * getBillableValue and produceCalculationMechanism default to doing nothing, false, zero and an
 * empty string.
 */
package com.torviren.quavero.tariff.limiters;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.DeepCopyable;

public abstract class Limiter extends DeepCopyable {

	public abstract boolean accept(BillEntry entry, boolean roundUp);
	
	
	public void reset(){}
	
	public long getBillableValue(BillEntry entry){
		return 0;
	}

	public boolean isDirty() {
		return false;
	}

    public String produceCalculationMechanism(String d) {
        return "";
    }
}
