/*
 * Text-message record that adds the contact name to the shared fields and copies itself through
 * the protected copy constructor.
 */
package com.torviren.quavero.tariff.billentries;

import android.location.Address;

import java.util.Date;

public class BillEntrySms extends BillEntry
{
    public final String contactName;

    public BillEntrySms(
            int type,
            Date date,
            String normalizedNumber,
            String contactName,
            String network,
            Address address)
    {
        // Every message gets a fixed value of 1, so summing values over entries gives a message
        // count, and calculationValue starts at 1 too.
        super(type, date, 1, normalizedNumber, network,address);
        this.contactName = contactName;
    }


    protected BillEntrySms(BillEntrySms billEntrySms)
    {
        super(billEntrySms);
        this.contactName = billEntrySms.contactName;
    }

    @Override
    public String toString()
    {
        return "BillEntrySms{" +
                "contactName='" + contactName + '\'' +
                "} " + super.toString();
    }

    @Override
    public BillEntrySms deepCopy()
    {
        return new BillEntrySms(this);
    }
}
