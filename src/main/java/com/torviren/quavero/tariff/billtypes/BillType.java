package com.torviren.quavero.tariff.billtypes;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.DeepCopyable;

import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates usage, bill and billed entries for one kind of usage. Subclasses decide how entries
 * are counted and split.
 */
public abstract class BillType extends DeepCopyable
{
    /**
     * Refers to all bills of all types.
     */
    public static final String ALL_TYPES = "call, sms, data";

    protected String mType;
    protected String carrier;

    protected long mUsage;
    protected float bill;
    protected List<BillEntry> entries;

    /**
     * Represents the string representation of usage for the bill.
     */
    protected String mUsageString;

    protected BillType(String type)
    {
        mType = type;
    }

    /**
     * The entries list is copied into a new list, but the entry objects are shared with the
     * source.
     */
    protected BillType(BillType billType)
    {
        mType = billType.mType;
        mUsage = billType.mUsage;
        mUsageString = billType.mUsageString;
        bill = billType.bill;
        carrier = billType.carrier;
        if(billType.entries != null)
            entries = new ArrayList<>(billType.entries);
    }

    protected BillType(String type, String carrierName)
    {
        mType = type;
        carrier = carrierName;
    }

    /**
     * Keeps the given list itself, so later additions to that list show up here.
     */
    protected BillType(String type, int usage, float bill, List<BillEntry> entries)
    {
        mType = type;
        mUsage = usage;
        this.bill = bill;
        this.entries = entries;
    }

    public String getType()
    {
        return mType;
    }

    /**
     * Returns the list of entries for the bill from which this bill is calculated.
     *
     * @return A list of entries for the bill from which this bill is calculated.
     */
    public List<BillEntry> getEntries()
    {
        return entries;
    }

    @Override
    public String toString()
    {
        // Regenerates the usage string on every call, overwriting mUsageString.
        mUsageString = generateUsageString(mUsage);
        return mType + mUsageString;
    }

    public float getBill()
    {
        return bill;
    }

    public abstract float getTotalBill();

    public abstract void calculateUsage(int minimumValue, BillEntry billEntry);

    public abstract BillType[] getTypes();

    /**
     * Returns the identity constant of this bill type.
     *
     * @return The identity constant of this bill type.
     */
    public abstract String getIdentity();

    /**
     * Generates a usage string representation.
     * @return A usage string representation.
     */
    public abstract String generateUsageString(long usage);
}
