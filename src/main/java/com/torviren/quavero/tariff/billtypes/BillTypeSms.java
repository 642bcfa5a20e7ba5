/*
 * Sorts outgoing message records into international, on-net and off-net buckets, summing each
 * bucket's message count, bill and billed entries plus an overall count in mUsage. A number counts
 * as international when its region code differs from defaultIso, looked up through a cache shared
 * with ISOFilter; the carrier name then splits domestic messages. getTypes exposes the buckets as
 * separate objects and getTotalBill sums their bills.
 */
package com.torviren.quavero.tariff.billtypes;

import android.provider.CallLog;
import android.text.TextUtils;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.filters.ISOFilter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

public class BillTypeSms extends BillType
{
    private static final String SMS = "sms";

    private int onNetUsage, offNetUsage, internationalUsage;
    private float onNetBill, offNetBill, internationalBill;
    private List<BillEntry> onNetEntries, offNetEntries, internationalEntries;
    /**
     * Region code that marks a number as domestic and against which numbers without a country
     * prefix are parsed.
     */
    private String defaultIso;

    public BillTypeSms(String carrierName, String defaultIso)
    {
        super(SMS, carrierName);
        this.defaultIso = defaultIso;
        offNetEntries = new ArrayList<>();
        onNetEntries = new ArrayList<>();
        internationalEntries = new ArrayList<>();
    }

    private BillTypeSms(BillTypeSms billTypeSms)
    {
        super(billTypeSms);
        this.defaultIso = billTypeSms.defaultIso;
        this.offNetBill = billTypeSms.offNetBill;
        this.onNetBill = billTypeSms.onNetBill;
        this.internationalBill = billTypeSms.internationalBill;
        this.offNetUsage = billTypeSms.offNetUsage;
        this.onNetUsage = billTypeSms.onNetUsage;
        this.internationalUsage = billTypeSms.internationalUsage;
        // New lists with the same entries, so the copy's lists grow independently of the
        // original's.
        this.offNetEntries = new ArrayList<>(billTypeSms.offNetEntries);
        this.onNetEntries = new ArrayList<>(billTypeSms.onNetEntries);
        this.internationalEntries = new ArrayList<>(billTypeSms.internationalEntries);
    }

    private BillTypeSms(String type, int usage, float bill, List<BillEntry> entries)
    {
        // Single-bucket view whose carrier and defaultIso are null and whose own bucket lists
        // start empty.
        super(type, usage, bill, entries);
        offNetEntries = new ArrayList<>();
        onNetEntries = new ArrayList<>();
        internationalEntries = new ArrayList<>();
    }

    @Override
    public void calculateUsage(int minimumValue, BillEntry billEntry)
    {
        // Only entries whose type equals the call-log outgoing constant are counted; all others
        // are skipped.
        if (billEntry.type == CallLog.Calls.OUTGOING_TYPE)
        {
            // The region test runs first, so a foreign number counts as international even when
            // its network matches the carrier; with defaultIso "US", a number whose region is "GB"
            // lands here.
            if (!getRegionCode(billEntry.normalizedNumber).equalsIgnoreCase(defaultIso))
            {
                // The long value is added and the sum narrowed to int; each message contributes 1.
                internationalUsage = (int) (internationalUsage + billEntry.value);
                internationalBill += billEntry.bill;
                if (billEntry.bill > 0) internationalEntries.add(billEntry);
            }
            else if (!TextUtils.isEmpty(billEntry.network) &&
                    billEntry.network.equalsIgnoreCase(carrier))
            {
                onNetUsage = (int) (onNetUsage + billEntry.value);
                onNetBill += billEntry.bill;
                if (billEntry.bill > 0) onNetEntries.add(billEntry);
            }
            else
            {
                offNetUsage = (int) (offNetUsage + billEntry.value);
                offNetBill += billEntry.bill;
                if (billEntry.bill > 0) offNetEntries.add(billEntry);
            }

            // mUsage gets the same value as the chosen bucket, so it equals the three buckets'
            // sum.
            mUsage += billEntry.value;
        }
    }

    @Override
    public String getIdentity()
    {
        return SMS;
    }

    @Override
    public String generateUsageString(long usage)
    {
        return String.format(" (%s sms)", usage);
    }

    @Override
    public BillType[] getTypes()
    {
        // The views share this object's bucket lists rather than copies of them.
        return new BillTypeSms[]
                {
                        new BillTypeSms("On-Net sms", onNetUsage, onNetBill, onNetEntries),
                        new BillTypeSms("Off-Net sms", offNetUsage, offNetBill, offNetEntries),
                        new BillTypeSms("International sms", internationalUsage, internationalBill, internationalEntries),
                };
    }

    @Override
    public float getTotalBill()
    {
        return offNetBill + onNetBill + internationalBill;
    }

    // Looks up the region code of a number, caching results in the shared ISO cache
    private String getRegionCode(String phoneNumber)
    {

        String regionCode;
        // Results are cached by number alone, so a cached region is reused whatever defaultIso is
        // set. A lookup that returns null or throws NumberParseException falls back to defaultIso, which counts the
        // number as domestic.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // On a cache miss the number is parsed once; later calls for the same number read the
        // stored region.
        if (!ISOFilter.ISOCACHE.containsKey(phoneNumber))
        {
            try
            {
                // parse uses defaultIso only for numbers without an international prefix, and
                // getRegionCodeForNumber returns null for a number that matches no region, which
                // the next line handles.
                regionCode = phoneUtil.getRegionCodeForNumber(phoneUtil.parse(phoneNumber, defaultIso));
                if (regionCode == null)
                    regionCode = defaultIso;
            }
            catch (NumberParseException e)
            {
                regionCode = defaultIso;
            }
            ISOFilter.ISOCACHE.putIfAbsent(phoneNumber, regionCode);
        }
        else
        {
            regionCode = ISOFilter.ISOCACHE.get(phoneNumber);
        }
        return regionCode;
    }

    @Override
    public BillTypeSms deepCopy()
    {
        return new BillTypeSms(this);
    }
}
