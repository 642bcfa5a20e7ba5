/*
 * Accumulates outgoing call records into on-net, off-net and landline totals of rounded duration,
 * bill and billed entries, alongside an overall usage in mUsage. calculateUsage is called once per
 * entry; getTypes then exposes the three buckets as separate BillTypeCall objects and getTotalBill
 * sums their bills. Each duration is rounded up to the billing unit before it is added.
 */
package com.torviren.quavero.tariff.billtypes;

import android.provider.CallLog;
import android.text.TextUtils;

import com.torviren.quavero.tariff.billentries.BillEntry;

import java.util.ArrayList;
import java.util.List;

public class BillTypeCall extends BillType
{
    private static final String CALL = "call";

    private int offNetUsage, onNetUsage, landlineUsage;
    private float offNetBill, onNetBill, landlineBill;
    private List<BillEntry> offNetEntries, onNetEntries, landlineEntries;

    public BillTypeCall(String carrierName)
    {
        super(CALL, carrierName);
        offNetEntries = new ArrayList<>();
        onNetEntries = new ArrayList<>();
        landlineEntries = new ArrayList<>();
    }

    private BillTypeCall(BillTypeCall billTypeCall)
    {
        super(billTypeCall);

        offNetBill = billTypeCall.offNetBill;
        onNetBill = billTypeCall.onNetBill;
        landlineBill = billTypeCall.landlineBill;
        offNetUsage = billTypeCall.offNetUsage;
        onNetUsage = billTypeCall.onNetUsage;
        landlineUsage = billTypeCall.landlineUsage;

        // The copy gets new lists holding the same BillEntry objects, so adding to the copy leaves
        // the original's lists unchanged.
        offNetEntries = new ArrayList<>(billTypeCall.offNetEntries);
        onNetEntries = new ArrayList<>(billTypeCall.onNetEntries);
        landlineEntries = new ArrayList<>(billTypeCall.landlineEntries);
    }

    /**
     * Builds a single-bucket view; its own three bucket lists start empty and its carrier is null.
     */
    private BillTypeCall(String type, int usage, float bill, List<BillEntry> entries)
    {
        super(type, usage, bill, entries);
        offNetEntries = new ArrayList<>();
        onNetEntries = new ArrayList<>();
        landlineEntries = new ArrayList<>();
    }

    @Override
    public void calculateUsage(int minimumValue, BillEntry billEntry)
    {
        // Cap the billing unit at 60 seconds
        if (minimumValue > 60)
            minimumValue = 60;

        // Incoming and other call types are ignored entirely.
        if (billEntry.type == CallLog.Calls.OUTGOING_TYPE)
        {
            // The carrier match is checked before the landline label, and a missing network falls
            // through to off-net.
            if (!TextUtils.isEmpty(billEntry.network) &&
                    billEntry.network.equalsIgnoreCase(carrier))
            {
                onNetUsage += getCalculatedValue(minimumValue, billEntry.value);
                onNetBill += billEntry.bill;
                // Only entries with a positive bill are kept, though zero-bill calls still add to
                // usage.
                if (billEntry.bill > 0) onNetEntries.add(billEntry);
            }
            else if (!TextUtils.isEmpty(billEntry.network) && billEntry.network.equalsIgnoreCase("landline"))
            {
                // Calls to landlines are counted separately
                landlineUsage += getCalculatedValue(minimumValue, billEntry.value);
                landlineBill += billEntry.bill;
                if (billEntry.bill > 0) landlineEntries.add(billEntry);
            }
            else
            {
                offNetUsage += getCalculatedValue(minimumValue, billEntry.value);
                offNetBill += billEntry.bill;
                if (billEntry.bill > 0) offNetEntries.add(billEntry);
            }

            // mUsage adds the same rounded value again, so it equals the sum of the three bucket
            // usages.
            mUsage += getCalculatedValue(minimumValue, billEntry.value);
        }
    }

    // Rounds value up to the next multiple of minimumValue
    private int getCalculatedValue(int minimumValue, long value)
    {
        // With minimumValue 30 and value 75: 75/30 = 2, 2*30 = 60, and remainder 15 adds 30,
        // giving 90; a value of 60 stays 60. A minimumValue of 0 throws ArithmeticException.
        int newValue = (int) (value / minimumValue) * minimumValue +
                (value % minimumValue == 0 ? 0 : minimumValue);

        return newValue;
    }

    @Override
    public String getIdentity()
    {
        return CALL;
    }

    @Override
    public String generateUsageString(long usage)
    {
        String usageString;

        // A usage of 125 gives " (2 mins, 5 secs)" and 120 gives " (2 minutes)".
        if (usage % 60 != 0) usageString = String.format(" (%s mins, %s secs)", usage / 60, usage % 60);
        else usageString = String.format(" (%s minutes)", usage / 60);

        return usageString;
    }

    @Override
    public BillType[] getTypes()
    {
        // The views share this object's bucket lists, so later calculateUsage calls show up in the
        // entries of views already returned.
        return new BillTypeCall[]
                {
                        new BillTypeCall("On-Net call", onNetUsage, onNetBill, onNetEntries),
                        new BillTypeCall("Off-Net call", offNetUsage, offNetBill, offNetEntries),
                        new BillTypeCall("Landline call", landlineUsage, landlineBill, landlineEntries),
                };
    }

    @Override
    public float getTotalBill()
    {
        return offNetBill + onNetBill + landlineBill;
    }

    @Override
    public BillTypeCall deepCopy()
    {
        return new BillTypeCall(this);
    }
}
