/*
 * Data-session record that stores transmitted and received amounts in whole kilobytes and sets
 * value to their combined kilobytes, with type -1 and an empty number and network.
 */
package com.torviren.quavero.tariff.billentries;

import android.location.Address;

import java.util.Date;

public class BillEntryData extends BillEntry
{
    public final long bytesTx;
    public final long bytesRx;
    public final String networkType;

    public BillEntryData(
            Date date,
            long bytesTx,
            long bytesRx,
            String networkType,
            Address address)
    {
        // The sum is divided before each side is truncated, so value can exceed bytesTx + bytesRx:
        // 1500 and 1500 bytes give a value of 2 but 1 and 1 for the two sides.
        super(
                -1,
                date,
                (bytesTx + bytesRx) / 1024,
                "",
                "",
                address);

        this.bytesTx = bytesTx / 1024;
        this.bytesRx = bytesRx / 1024;
        this.networkType = networkType;
    }

    protected BillEntryData(BillEntryData billEntryData)
    {
        super(billEntryData);
        this.bytesTx = billEntryData.bytesTx;
        this.bytesRx = billEntryData.bytesRx;
        this.networkType = billEntryData.networkType;
    }

    @Override
    public String toString()
    {
        return "BillEntryData{" +
                "bytesTx=" + bytesTx +
                ", bytesRx=" + bytesRx +
                ", networkType='" + networkType + '\'' +
                "} " + super.toString();
    }

    @Override
    public BillEntryData deepCopy()
    {
        return new BillEntryData(this);
    }
}
