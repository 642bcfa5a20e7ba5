/*
 * Takes up to a fixed amount from an entry's remaining calculation value and prices what it took
 * in whole units.
 */
package com.torviren.quavero.tariff.consumers;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

public class ValueConsumer extends Consumers.Consumer {

	@Expose
	private int unit;

	@Expose
	private float unitPrice;

	@Expose
	private float value;

	@Override
	public float consume(BillEntry bs) {

		float consumed = bs.calculationValue > value ? value : bs.calculationValue;

		// The full value is subtracted even when less remained, so calculationValue may go below
		// zero; isConsumed treats that as done. E.g. unit 60 and 61 consumed: (61+59)/60 truncates
		// to 2 units.
		bs.calculationValue -= value;

		/* Round up to whole units. */
		return (int) ((consumed + unit - 1.0f) / unit) * unitPrice;
	}

	@Override
	public boolean isConsumed(BillEntry bs) {

		return bs.calculationValue <= 0;
	}
}
