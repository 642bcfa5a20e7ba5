/*
 * Prices an offer that covers data usage only. It works on the slot 2 entries passed through
 * cloneBillableEntries and a deepCopy of the slot 2 bill type, with every calculator it holds, and
 * adds its subscription and recurring charges to the decorated package's bill detail.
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

public class TariffOfferData extends AbstractOffer {

    public TariffOfferData() {
    }

    @Override
    public void calculateAndStoreBills(Context context, List<BillEntry>[] entries, BillType[] types) {
        calculateAndStoreBills(
                context,
                cloneBillableEntries(entries[2]),
                (BillType) types[2].deepCopy());
    }

    @Override
    protected List<BillCalculator> getLocalTypeCalcs(BillType billType) {
        // All calculators are returned whatever the bill type, because only the data slot is ever
        // processed.
        return calculators;
    }

    @Override
    protected boolean shouldCancelCalculation() {
        return true;
    }

    public TariffOfferData(TariffOfferData orig) {
        super(orig);
    }

    @Override
    public AbstractOffer deepCopy() {
        return new TariffOfferData(this);
    }

    @Override
    public BillDetailItem[] getBillDetail(float dataCharges, float offpeakDataCharges) {
        //here the data detail is added
        List<BillDetailItem> details = new ArrayList<BillDetailItem>(
                Arrays.asList(decoratedPackage.getBillDetail(dataCharges, offpeakDataCharges)));
        // Inserting at size minus two keeps the decorated list's last two rows at the end. With
        // four rows, the subscription row goes to index 2 and the recurring row to index 3. Fewer
        // than two rows makes the add throw IndexOutOfBoundsException.
        if (this.totalSubsCharges != 0)
            details.add(details.size() - 2, new BillDetailItem("Data offer subscription charges", this.totalSubsCharges));
        if (this.totalRecurrCharges != 0)
            details.add(details.size() - 2, new BillDetailItem("Data offer recurring charges", this.totalRecurrCharges));
        return details.toArray(new BillDetailItem[0]);
    }
}
