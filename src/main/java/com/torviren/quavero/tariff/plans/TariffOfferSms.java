/*
 * Prices an offer that covers SMS usage only. It takes the slot 1 entries through
 * cloneBillableEntries and a deepCopy of the slot 1 bill type, runs the inherited calculation with
 * all of its calculators, and reports its charges as extra bill detail rows.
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

public class TariffOfferSms extends AbstractOffer {

    public TariffOfferSms() {
    }

    @Override
    public void calculateAndStoreBills(Context context, List<BillEntry>[] entries, BillType[] types) {
        calculateAndStoreBills(
                context,
                cloneBillableEntries(entries[1]),
                (BillType) types[1].deepCopy());
    }

    @Override
    protected List<BillCalculator> getLocalTypeCalcs(BillType billType) {
        return calculators;
    }

    @Override
    protected boolean shouldCancelCalculation() {
        // Returns true like the call and data offers; only the combo offer returns false.
        return true;
    }

    public TariffOfferSms(TariffOfferSms orig) {
        super(orig);
    }

    @Override
    public AbstractOffer deepCopy() {
        return new TariffOfferSms(this);
    }

    @Override
    public BillDetailItem[] getBillDetail(float dataCharges, float offpeakDataCharges) {
        List<BillDetailItem> details = new ArrayList<BillDetailItem>(
                Arrays.asList(decoratedPackage.getBillDetail(dataCharges, offpeakDataCharges)));
        // The subscription row is inserted first and the recurring row after it, at the new size
        // minus two. When both are nonzero they appear in that order, still ahead of the decorated
        // list's last two rows.
        if (this.totalSubsCharges != 0)
            details.add(details.size() - 2, new BillDetailItem("SMS offer subscription charges", this.totalSubsCharges));
        if (this.totalRecurrCharges != 0)
            details.add(details.size() - 2, new BillDetailItem("SMS offer recurring charges", this.totalRecurrCharges));
        return details.toArray(new BillDetailItem[0]);
    }
}
