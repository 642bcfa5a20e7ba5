/*
 * Call record whose value is the call duration and which adds the contact name to the shared
 * fields; deepCopy builds a new BillEntryCall through the copy constructor, which copies the base
 * fields first.
 */
package com.torviren.quavero.tariff.billentries;

import android.location.Address;

import java.util.Date;

public class BillEntryCall extends BillEntry
{
    public final String contactName;

    public BillEntryCall(
            int type,
            Date date,
            long duration,
            String normalizedNumber,
            String contactName,
            String network,
            Address address)
    {
        // The duration becomes value, and with it the starting calculationValue.
        super(type, date, duration, normalizedNumber, network,address);
        this.contactName = contactName;
    }

    protected BillEntryCall(BillEntryCall billEntryCall)
    {
        super(billEntryCall);
        this.contactName = billEntryCall.contactName;
    }

    @Override
    public String toString()
    {
        return "BillEntryCall{" +
                "contactName='" + contactName + '\'' +
                "} " + super.toString();
    }

    @Override
    public BillEntryCall deepCopy()
    {
        return new BillEntryCall(this);
    }
}
