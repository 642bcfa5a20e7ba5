/*
 * Prices an offer that covers call usage only. It works on the slot 0 entries passed through
 * cloneBillableEntries and a deepCopy of the slot 0 bill type, and uses every calculator it holds.
 * Its own charges are then added to the decorated package's bill detail.
 */
package com.torviren.quavero.tariff.plans;

import android.content.Context;

import com.torviren.quavero.tariff.BillCalculator;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billtypes.BillType;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter.Model.BillDetailItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TariffOfferCall extends AbstractOffer {

    public TariffOfferCall() {
    }

    @Override
    public void calculateAndStoreBills(Context context, List<BillEntry>[] entries, BillType[] types) {
        // Passing a deepCopy keeps the calculation from changing the caller's bill type. Slots 1
        // and 2 of both arrays are never read.
        calculateAndStoreBills(
                context,
                cloneBillableEntries(entries[0]),
                (BillType) types[0].deepCopy());
    }

    @Override
    protected List<BillCalculator> getLocalTypeCalcs(BillType billType) {
        return calculators;
    }

    @Override
    protected boolean shouldCancelCalculation() {
        return true;
    }

    @Override
    public AbstractOffer deepCopy() {
        return new TariffOfferCall(this);
    }

    public TariffOfferCall(TariffOfferCall orig) {
        super(orig);
    }

    @Override
    public BillDetailItem[] getBillDetail(float dataCharges, float offpeakDataCharges) {
        List<BillDetailItem> details = new ArrayList<BillDetailItem>(
                Arrays.asList(decoratedPackage.getBillDetail(dataCharges, offpeakDataCharges)));
        // Each charge row is added only when nonzero, at size minus two, so it stays ahead of the
        // decorated list's last two rows. That list therefore needs at least two items, or
        // ArrayList.add throws IndexOutOfBoundsException.
        if (this.totalSubsCharges != 0)
            details.add(details.size() - 2, new BillDetailItem("Call offer subscription charges", this.totalSubsCharges));
        if (this.totalRecurrCharges != 0)
            details.add(details.size() - 2, new BillDetailItem("Call offer recurring charges", this.totalRecurrCharges));
        return details.toArray(new BillDetailItem[0]);
    }
}
