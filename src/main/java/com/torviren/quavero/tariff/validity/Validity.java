/*
 * Base type for rules that decide which bill entries a tariff covers; subclasses keep period state
 * that reset clears and isValid opens or checks.
 */
package com.torviren.quavero.tariff.validity;

import android.content.Context;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.DeepCopyable;
import com.google.gson.annotations.Expose;

public abstract class Validity extends DeepCopyable {
	/**
	 * Marked for Gson serialization; the constructor sets it to 1.
	 */
	@Expose
	public int value;

	/***
	 * Constructor
	 */
	public Validity() {
		value = 1;
	}

	public abstract void reset();

	/***
	 * Check whether bill entry's date lies within the valid bounds
	 */
	public abstract boolean isValid(Context ctx, BillEntry entry);

	@Override
	public String toString() {
		return "Validity [value=" + value + "]";
	}

}
