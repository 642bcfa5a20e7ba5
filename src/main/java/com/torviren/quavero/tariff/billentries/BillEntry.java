/*
 * Holds one usage record (a call, message or data session) whose raw value stays fixed while
 * calculationValue is the working copy that adjusters change and reset restores; bill and
 * isProcess are left for later stages to fill. Subclasses add their own fields and implement
 * deepCopy through the protected copy constructor, and DATE_COMPARATOR orders records by date.
 */
package com.torviren.quavero.tariff.billentries;

import android.location.Address;

import com.torviren.quavero.util.DeepCopyable;

import java.util.Comparator;
import java.util.Date;

public abstract class BillEntry extends DeepCopyable
{
    public static final Comparator<BillEntry> DATE_COMPARATOR = new Comparator<BillEntry>()
    {
        @Override
        public int compare(BillEntry first, BillEntry second)
        {
            // A null date on either entry throws NullPointerException here.
            return first.date.compareTo(second.date);
        }
    };

    public final int    type;
    public final Date   date;
    public final long   value;
    public       long   calculationValue;
    public final String normalizedNumber;
    public final String network;
    public       float  bill;
    public       boolean isProcess;
    public Address address;

    public BillEntry(
            int type,
            Date date,
            long value,
            String normalizedPhoneNumber,
            String network,
            Address address)
    {
        this.type = type;
        this.date = date;
        this.value = value;
        // Starts equal to value, so an entry that no adjuster touches is billed on its raw amount.
        this.calculationValue = value;
        this.normalizedNumber = normalizedPhoneNumber;
        this.network = network;
        this.address=address;
    }

    protected BillEntry(BillEntry billEntry)
    {
        this.type = billEntry.type;
        // The copy gets its own Date object; a null date becomes the epoch, time 0, in the copy.
        this.date = new Date(billEntry.date == null ? 0 : billEntry.date.getTime());
        this.value = billEntry.value;
        this.calculationValue = billEntry.calculationValue;
        this.normalizedNumber = billEntry.normalizedNumber;
        this.network = billEntry.network;
        // Address is not cloned, so the original and the copy share one Address object.
        this.address=billEntry.address;
    }

    /**
     * Resets the {@code calculationValue} to {@code value}
     */
    public void reset()
    {
        calculationValue = value;
    }

    @Override
    public String toString()
    {
        return "BillEntry{" +
                "type=" + type +
                ", date=" + date +
                ", value=" + value +
                ", calculationValue=" + calculationValue +
                ", normalizedNumber='" + normalizedNumber + '\'' +
                ", network='" + network + '\'' +
                ", bill=" + bill +
                ", isProcess=" + isProcess +
                ", address=" + address+
                "} " + super.toString();
    }

    @Override
    public abstract BillEntry deepCopy();
}
