package com.torviren.quavero.tariff.plans;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter.Model;

import java.util.List;

/**
 * Stores only references. Copying happens in the Memento constructor. Lists that are never set
 * reach Memento as null.
 */
class MementoBuilder {

    private List<Model.BillDetailItem> bills;
    private List<Model.BillDetailsGroup> billDetailsTypeGroups;
    private List<BillEntry> billDetails;
    private float totalUsageTax;
    private float total;

    public MementoBuilder setBills(List<Model.BillDetailItem> bills) {
        this.bills = bills;
        return this;
    }

    public MementoBuilder setBillDetailsTypeGroups(List<Model.BillDetailsGroup> billDetailsTypeGroups) {
        this.billDetailsTypeGroups = billDetailsTypeGroups;
        return this;
    }

    public MementoBuilder setBillDetails(List<BillEntry> billDetails) {
        this.billDetails = billDetails;
        return this;
    }

    public MementoBuilder setTotal(float total) {
        this.total = total;
        return this;
    }

    public MementoBuilder setTotalUsageTax(float totalUsageTax) {
        this.totalUsageTax = totalUsageTax;
        return this;
    }

    /**
     * Each call builds a new Memento from the current field values.
     */
    public Memento createMemento() {
        return new Memento(bills, billDetailsTypeGroups, billDetails, total, totalUsageTax);
    }
}
