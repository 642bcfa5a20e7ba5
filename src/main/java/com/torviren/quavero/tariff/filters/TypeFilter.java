package com.torviren.quavero.tariff.filters;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

/**
 * The filter looks for matching bill entries by entry type.
 *
 */
public class TypeFilter extends Filter {

    /**
     * The type to check bill entries for: 1 for incoming, 2 for outgoing.
     *
     */
    @Expose
    private int type;

    public TypeFilter() {

    }

	public TypeFilter(int type) {
		this.type = type;
	}

	@Override
    public boolean accept(BillEntry entry) {
        // Only an exact match is accepted. The default constructor leaves type 0.
        return type == entry.type;
    }

	@Override
	public String toString() {
		return "TypeFilter [type=" + type + "]";
	}

    @Override
    public String produceCalculationMechanism(String service) {
        String prefix = "";
        // Types other than 1 and 2 add no prefix, leaving only the service name.
        if (type == 2) {
            prefix = "Outgoing ";
        } else if (type == 1) {
            prefix = "Incoming ";
        }
        return super.produceCalculationMechanism(service) + prefix + service;
    }

    @Override
    public int getSentencePriority() {
        return 1;
    }

	@Override
	public Filter deepCopy() {
		return new TypeFilter(this);
	}

	 /**
     * Creates a deep copy of {@code other}
     *
     */
    public TypeFilter(TypeFilter other) {
        this.type = other.type;
    }
}
