/*
 * Prices a combined call, SMS and data offer. It runs the inherited per-type calculation once for
 * each slot of the entry and type arrays, using only the calculators whose type matches the bill
 * type being processed. Recurring charges build up separately per type. When the data type is
 * stored, the largest of the three is folded into the totals, which are then passed to the
 * decorated package before its stored bills are cleared. Call and SMS charges therefore count only
 * if those types are processed before the data type.
 */
package com.torviren.quavero.tariff.plans;

import android.content.Context;

import com.torviren.quavero.tariff.BillCalculator;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billtypes.BillType;
import com.torviren.quavero.tariff.billtypes.BillTypeCall;
import com.torviren.quavero.tariff.billtypes.BillTypeData;
import com.torviren.quavero.tariff.billtypes.BillTypeSms;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter.Model.BillDetailItem;
import com.torviren.quavero.util.KeyFunction;
import com.torviren.quavero.util.ListGrouper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TariffOfferCombo extends AbstractOffer {

    /**
     * Cached grouping of calculators, built on the first getLocalTypeCalcs call and reused after
     * that.
     */
    private Map<String, List<BillCalculator>> calculatorsMap;
    /**
     * Per-type running sums, filled by chargeRecurringCharges and compared in chooseTheGreatest.
     */
    private float callRecurCharges;
    private float smsRecurCharges;
    private float dataRecurCharges;

    public TariffOfferCombo() {
    }

    @Override
    public void calculateAndStoreBills(Context context, List<BillEntry>[] entries, BillType[] types) {
        // types[i] is read for every entry index, so the types array must be at least as long as
        // the entries array.
        for (int i = 0; i < entries.length; i++) {
            calculateAndStoreBills(
                    context,
                    cloneBillableEntries(entries[i]),
                    (BillType) types[i].deepCopy());
        }
    }

    @Override
    protected void chargeSubcriptionCharges(BillType billType) {
        // subscription and recurring charges are charged only once, on the data type
        if (billType instanceof BillTypeData) {
            totalSubsCharges += subscriptionCharges;
            totalRecurrCharges += getRecurringCharges();
        }
    }

    @Override
    protected void storeBillsRecurrCharges(BillType billType, List<BillEntry> entries) {
        // Bills and details are stored for every type, but the totals are finalised and the store
        // is cleared only when the data type arrives.
        decoratedPackage.storeBillsAndTypeGroups(billType);
        decoratedPackage.storeBillDetails(entries);
        if (billType instanceof BillTypeData) {
            chooseTheGreatest();
            decoratedPackage.addSubsAndRecurrCharges(totalSubsCharges, totalRecurrCharges);
            // The three types are passed together under one label with forceApply, and the
            // returned flag becomes isApplied.
            isApplied = decoratedPackage.addTocareTaker("call, sms, data", forceApply);
            decoratedPackage.clearStoreBills();
        }
    }

    @Override
    protected void chargeRecurringCharges(BillType billType, float multiplier) {
        // charges are kept separately per type; zero falls back to the subscription charges
        if (multiplier == 0) {
            multiplier = subscriptionCharges;
        }
        if (billType instanceof BillTypeCall) {
            callRecurCharges += multiplier;
        } else if (billType instanceof BillTypeSms) {
            smsRecurCharges += multiplier;
        } else if (billType instanceof BillTypeData) {
            dataRecurCharges += multiplier;
        }
    }

    @Override
    protected boolean shouldCancelCalculation() {
        return false;
    }

    private void chooseTheGreatest() {
        // Example: call 10, SMS 4 and data 7 give a maximum of 10. It is added to the recurring
        // total when the offer has recurring charges, and otherwise to the subscription total.
        float max = callRecurCharges;
        if (max < smsRecurCharges)
            max = smsRecurCharges;
        if (max < dataRecurCharges)
            max = dataRecurCharges;

        if (this.getRecurringCharges() != 0)
            this.totalRecurrCharges += max;
        else
            this.totalSubsCharges += max;
    }

    public TariffOfferCombo(TariffOfferCombo orig) {
        super(orig);
    }

    @Override
    protected List<BillCalculator> getLocalTypeCalcs(BillType billType) {
        // Stays null when there are no calculators, or when no group matches the bill type's
        // identity. Because the keys are lower-cased, only an identity that is already lower case
        // can match.
        List<BillCalculator> subList = null;
        if (calculators != null && calculators.size() != 0) {
            // calculators are grouped by their lower-cased type and looked up by the bill type's identity
            if (this.calculatorsMap == null) {
                calculatorsMap = ListGrouper.groupBy(calculators, new KeyFunction<BillCalculator, String>() {
                    @Override
                    public String apply(BillCalculator calculator) {
                        return calculator.type.toLowerCase(Locale.US);
                    }
                });
            }
            subList = calculatorsMap.get(billType.getIdentity());
        }
        return subList;
    }

    @Override
    public BillDetailItem[] getBillDetail(float dataCharges, float offpeakDataCharges) {
        List<BillDetailItem> details = new ArrayList<BillDetailItem>(
                Arrays.asList(decoratedPackage.getBillDetail(dataCharges, offpeakDataCharges)));
        // As in the single-type offers, both rows go just before the last two rows of the
        // decorated package's detail, so that list needs at least two entries.
        if (this.totalSubsCharges != 0)
            details.add(details.size() - 2, new BillDetailItem("Combo offer subscription charges", this.totalSubsCharges));
        if (this.totalRecurrCharges != 0)
            details.add(details.size() - 2, new BillDetailItem("Combo offer recurring charges", this.totalRecurrCharges));
        return details.toArray(new BillDetailItem[0]);
    }

    @Override
    public AbstractOffer deepCopy() {
        return new TariffOfferCombo(this);
    }
}
