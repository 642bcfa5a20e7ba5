/*
 * Matches bill entries whose normalized number fits a configured regular expression.
 */
package com.torviren.quavero.tariff.filters;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

public class RegExNumberFilter extends Filter {

	@Expose
	private String regex;
	
	@Override
	public boolean accept(BillEntry bs) {
		// String.matches needs the whole number to fit, not just part of it; e.g. regex "1800.*"
		// passes 18001234 but rejects 918001234.
		return bs.normalizedNumber.matches( regex );
	}

	@Override
	public String toString() {
		return "RegExNumberFilter [regex=" + regex + "]";
	}

	@Override
	public int getSentencePriority() {
		return 10;
	}

	public RegExNumberFilter() {
	}

	public RegExNumberFilter(RegExNumberFilter other) {
		this.regex = other.regex;
	}

	@Override
	public Filter deepCopy() {
		return new RegExNumberFilter(this);
	}
}
