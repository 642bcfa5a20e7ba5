package com.torviren.quavero.tariff.plans;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter.Model;
import com.torviren.quavero.util.DeepCopyable;

import java.util.List;

/**
 * One bill type's result. TariffPackage clears its lists right after creating a memento, so the
 * lists here must not be the same list objects. They are passed through shalowCopyList for that.
 */
class Memento {

    /**
     * Package-private so CareTaker can compare totals directly.
     */
    float total;

    private List<Model.BillDetailItem> bills;
    private List<Model.BillDetailsGroup> billDetailsTypeGroups;
    private List<BillEntry> billDetails;
    private float totalUsageTax;

    Memento(List<Model.BillDetailItem> bills, List<Model.BillDetailsGroup> billDetailsTypeGroups, List<BillEntry> billDetails, float total, float totalUsageTax) {
        this.bills = (List<Model.BillDetailItem>) DeepCopyable.shalowCopyList(bills);
        this.billDetailsTypeGroups = (List<Model.BillDetailsGroup>) DeepCopyable.shalowCopyList(billDetailsTypeGroups);
        this.billDetails = (List<BillEntry>) DeepCopyable.shalowCopyList(billDetails);
        this.total = total;
        this.totalUsageTax = totalUsageTax;
    }

    public List<Model.BillDetailItem> getBills() {
        return bills;
    }

    public List<Model.BillDetailsGroup> getBillDetailsTypeGroups() {
        return billDetailsTypeGroups;
    }

    public List<BillEntry> getBillDetails() {
        return billDetails;
    }

    public float getTotal() {
        return total;
    }

    public float getTotalUsageTax() {
        return totalUsageTax;
    }
}
