/*
 * Totals data-session usage in kilobytes and its bill, keeping only entries with a positive bill;
 * every entry counts whatever its type, and minimumValue is not used.
 */
package com.torviren.quavero.tariff.billtypes;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.FormatUtils;

import java.util.ArrayList;

public class BillTypeData extends BillType
{
    private static final String DATA = "data";

    public BillTypeData()
    {
        super(DATA);
        entries = new ArrayList<>();
    }

    private BillTypeData(BillTypeData billTypeData)
    {
        // The base copy constructor gives the copy its own entries list holding the same entries.
        super(billTypeData);
    }

    @Override
    public void calculateUsage(int minimumValue, BillEntry billEntry)
    {
        mUsage += billEntry.value;
        bill += billEntry.bill;
        if (billEntry.bill > 0) entries.add(billEntry);
    }

    @Override
    public String getIdentity()
    {
        return DATA;
    }

    @Override
    public String generateUsageString(long usage)
    {
        // Multiply usage by 1024 because usage is in kilobytes
        return String.format(" (%s)", FormatUtils.formatBytes(usage * 1024, 2));
    }

    @Override
    public BillType[] getTypes()
    {
        // Returns this very object, not a copy, as the only bucket.
        return new BillTypeData[]{this};
    }

    @Override
    public float getTotalBill()
    {
        return bill;
    }

    @Override
    public BillTypeData deepCopy()
    {
        return new BillTypeData(this);
    }
}
