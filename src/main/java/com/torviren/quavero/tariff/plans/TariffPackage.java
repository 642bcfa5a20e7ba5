/*
 * Prices call, SMS and data usage for one tariff plan and layers add-on offers over it for plan
 * comparison. For each bill type, calculateAndStoreBills runs that type's calculators in code
 * order over the usage entries, restarting them whenever the validity cycle rolls over. It then
 * snapshots the line items, type groups and totals into a Memento, which CareTaker keeps per
 * bill-type key, preferring the cheaper result. Before pricing, calculators holding a
 * TopNumbersFilter are trial-run on copies of each cycle to rank the most-charged numbers, which
 * are then set as fnf numbers. calculateRecurringCharges later merges the stored mementos back
 * into the live lists and adds recurring fees, after which the getters report totals, taxes and
 * groupings, while applyOffers chains call, SMS, data and combo offers over this package.
 */
package com.torviren.quavero.tariff.plans;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.BillCalculator;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billtypes.BillType;
import com.torviren.quavero.tariff.recur.DayBasedRecurringCharges;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter.Model;
import com.torviren.quavero.util.DeepCopyable;
import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.torviren.quavero.tariff.filters.Filter;
import com.torviren.quavero.tariff.filters.TopNumbersFilter;

public class TariffPackage extends AbstractPackage {
    private static final String TAG = TariffPackage.class.getSimpleName();

    /**
     * Labels date groups with month and day, such as Mar 1, in the default locale.
     */
    private static final DateFormat BILL_DETAILS_DATE_GROUP_FORMAT = new SimpleDateFormat("MMM d");

    /**
     * Offer names looked up in the map given to applyOffers; getOfferObjectsList rewrites this
     * list in place to drop duplicates.
     */
    @Expose
    protected List<String> availableOffers = new ArrayList<>();

    /**
     * Line items for the bill breakdown; filled per bill type, snapshotted, cleared, and refilled
     * from the mementos by calculateRecurringCharges.
     */
    private List<Model.BillDetailItem> bills = new ArrayList<>();
    private List<Model.BillDetailsGroup> billDetailsTypeGroups = new ArrayList<>();
    /**
     * Priced entries with a positive bill, kept for the by-date grouping.
     */
    private List<BillEntry> billDetails = new ArrayList<>();

    /**
     * Sum of the amounts of bill types that had entries, plus subscription and recurring charges;
     * the base for the fixed tax.
     */
    private float total;
    /**
     * Set by calculateRecurringCharges; clearStoreBills leaves it alone and only reset zeroes it.
     */
    private float totalRecurCharges;
    /**
     * Tax plus penalty charged by calculators while pricing, later raised by the tax on recurring
     * charges.
     */
    private float totalUsageTax;

    /**
     * Numbers chosen by findFnfNumbers, accumulated across bill types until reset.
     */
    private List<String> fnfNumbersList = new ArrayList<>();

    private CareTaker careTaker = new CareTaker();
    /**
     * Rebuilt for each bill type from its sorted calculators.
     */
    private FnfCalWatcher fnfCalWatcher;

    public TariffPackage() {
    }

    //--------------------------------------------------------------------------------
    //------------------------ STATE NAMESLIST METHODS START -------------------------
    //--------------------------------------------------------------------------------

    public List<String> getAvailableOffersNames() {
        return availableOffers;
    }

    //--------------------------------------------------------------------------------
    //--------------------------- STATE NAMESLIST METHODS END ------------------------
    //--------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------
    //------------------------------ CALCULATION METHODS START -----------------------
    //--------------------------------------------------------------------------------

    private void sortCalcsByCode(List<BillCalculator> calculators) {
        // Ascending by code, so calculators run, and the last fnf calculator is found, in a fixed
        // order.
        Collections.sort(calculators, new Comparator<BillCalculator>() {
            @Override
            public int compare(BillCalculator c1, BillCalculator c2) {
                return c1.code < c2.code ? -1 : c1.code == c2.code ? 0 : 1;
            }
        });
    }

    @Override
    public void calculateAndStoreBills(Context context, List<BillEntry>[] billableEntries, BillType[] billTypes) {
        // Entries and bill types are paired by index, so both arrays need the same length; each
        // pair is priced on a cloned entry list and a deepCopy of the type rather than on the
        // caller's objects.
        for (int i = 0; i < billableEntries.length; i++) {
            calculateAndStoreBills(context, cloneBillableEntries(billableEntries[i]), (BillType) billTypes[i].deepCopy());
        }
    }

    public void calculateAndStoreBills(Context context,
                                       List<BillEntry> entries,
                                       BillType billType) {
        // Taken before the loop below removes processed entries from entries, so storeBillDetails
        // still sees every entry.
        List<BillEntry> copyEntries = shalowCopyList(entries);

        List<BillCalculator> calculators = getTypeCalcs(billType);

        // A bill type without calculators leaves no memento and no totals.
        if (calculators == null) {
            return;
        }

        sortCalcsByCode(calculators);
        fnfCalWatcher = new FnfCalWatcher(calculators);

        // Fnf numbers are found before prepareCalcs and before any real pricing, and are set again
        // after every cycle reset in onValidityReset.
        if (fnfCalWatcher.isWatching()) {
            List<String> fnfNumbers = findFnfNumbers(context, calculators, billType, entries);
            if (fnfNumbers != null) {
                fnfNumbersList.addAll(fnfNumbers);
            }
            setFnfNumbersInFnfCalcs(calculators, fnfNumbersList);
        }

        prepareCalcs(context, calculators, entries);

        Iterator<BillEntry> iterator = entries.iterator();

        // Each entry goes through the calculators in code order until one marks it processed; it
        // is then removed so it is not charged again, and the remaining calculators are skipped.
        while (iterator.hasNext()) {
            BillEntry entry = iterator.next();
            // An entry outside the current validity cycle restarts the cycle: calculators are
            // reset, re-prepared and given the fnf numbers again, and isValid is called a second
            // time so this entry opens the new cycle.
            if (!validity.isValid(context, entry)) {
                validity.reset();
                onValidityReset(context, calculators, entries);
                validity.isValid(context, entry);
            }
            for (BillCalculator calculator : calculators) {
                calculator.calculate(context, entry, billType, false);
                // Each calculator's charged tax and penalty are read right after its own calculate
                // call and summed.
                totalUsageTax += calculator.chargedTax + calculator.chargedPenality;

                if (entry.isProcess) { // Entry is processed, skip the remaining calculators
                    iterator.remove();
                    break;
                }
            }
        }

        // Calculator and validity state are cleared so the next bill type starts fresh.
        resetCalcs(calculators);
        validity.reset();

        storeBillsAndTypeGroups(billType);
        storeBillDetails(copyEntries);

        // Snapshot under the bill type identity without forcing, so CareTaker keeps it only if it
        // is the first for that key or cheaper; the live lists are cleared only after the snapshot
        // is taken.
        careTaker.add(billType.getIdentity(), saveStateToMemento());
        clearStoreBills();
    }

    private void resetCalcs(List<BillCalculator> calcs) {
        for (BillCalculator calc : calcs) {
            calc.reset();
        }
    }

    private void prepareCalcs(Context context, List<BillCalculator> calcs, List<BillEntry> entries) {
        for (BillCalculator calc : calcs) {
            calc.prepare(context, carrier, entries);
        }
    }

    /**
     * Order matters: reset drops the old cycle, prepare loads the entries again, and the fnf
     * numbers are set last on the prepared calculators.
     */
    private void onValidityReset(Context context, List<BillCalculator> calculators, List<BillEntry> entries) {
        resetCalcs(calculators);
        prepareCalcs(context, calculators, entries);
        setFnfNumbersInFnfCalcs(calculators, fnfNumbersList);
    }

    @Override
    protected void storeBillsAndTypeGroups(BillType billType) {
        // Every sub-type becomes a line item, but only sub-types with entries form a date-sorted
        // type group and count toward total.
        for (BillType bill : billType.getTypes()) {
            bills.add(new Model.BillDetailItem(bill.toString(), bill.getBill()));
            List<BillEntry> entries = bill.getEntries();
            if (!entries.isEmpty()) {
                BillEntry[] array = entries.toArray(new BillEntry[entries.size()]);
                Arrays.sort(array, BillEntry.DATE_COMPARATOR);
                billDetailsTypeGroups.add(new Model.BillDetailsGroup(bill.getType(), array));
                total += bill.getBill();
            }
        }
    }

    @Override
    protected void storeBillDetails(List<BillEntry> entries) {
        if (billDetails == null) {
            billDetails = new ArrayList<>(entries.size() * 3);
        }
        for (BillEntry billEntry : entries) {
            // Only entries that produced a charge are kept; zero and negative bills are left out.
            if (billEntry.bill > 0) {
                billDetails.add(billEntry);
            }
        }
    }

    @Override
    protected void addSubsAndRecurrCharges(float subsCharges, float recurrCharges) {
        super.addSubsAndRecurrCharges(subsCharges, recurrCharges);
        // Both charges count toward total, which getBills and getTotalFixedTax use.
        total += subsCharges;
        total += recurrCharges;
    }

    @Override
    protected boolean addTocareTaker(String key, boolean forceAdd) {
        // Unlike the add in calculateAndStoreBills, this passes forceAdd, so a true value replaces
        // the stored memento even when it costs more.
        return careTaker.add(key, saveStateToMemento(), forceAdd);
    }

    @Override
    protected boolean isBestAmountExceed(BillType billType, float availRebate, float subsCharges) {
        // Compares the type's total plus rebate and subscription with the stored best memento for
        // that identity; with no memento yet the answer is false. Example: stored 100, bill 80,
        // rebate 15, subscription 10 gives 105 > 100, so true.
        if (careTaker.get(billType.getIdentity()) != null &&
                (billType.getTotalBill() + availRebate + subsCharges) > careTaker.get(billType.getIdentity()).getTotal()) {
            return true;
        } else {
            return false;
        }
    }

    private List<String> findFnfNumbers(Context context,
                                        List<BillCalculator> calculators,
                                        BillType billType,
                                        List<BillEntry> entries) {
        // The first cycle list exists up front, so entries before the first validity break land in
        // it; an entry failing isValid starts a new list and is checked again so the validity
        // opens a new cycle from it.
        List<List<BillEntry>> cycles = new ArrayList<>();

        List<BillEntry> entriesOfCycle = new ArrayList<>();
        cycles.add(entriesOfCycle);

        // Split the entries into validity cycles
        for (BillEntry entry : entries) {
            if (validity != null && !validity.isValid(context, entry)) {
                entriesOfCycle = new ArrayList<>();
                cycles.add(entriesOfCycle);
                validity.reset();
                validity.isValid(context, entry);
            }

            // Entries are reset on the caller's list before the trial copies are taken.
            entry.reset();
            entriesOfCycle.add(entry);
        }

        // Leaves validity clear for the real pricing pass that follows.
        validity.reset();

        // Creating deep copy for instance rather than used instance 'billType'
        BillType billTypeClone = (BillType) billType.deepCopy();

        // The trial runs below work on billTypeClone and cyclesClone, not on the entries priced
        // afterwards.
        List<List<BillEntry>> cyclesClone = deepCopyEntryCycles(cycles);

        List<Map.Entry<String, Float>> topFnfEntries;
        Map<String, Float> lastCycFnfEntries;
        Map<String, Float> fnfEntriesAccumulated = new HashMap<>();

        int i = 0;
        // Per cycle, fnf calculators run with the true flag and their per-number amounts are
        // summed into a fresh map; charged tax and calculator state are cleared after every call
        // so trial runs add nothing to totalUsageTax.
        for (List<BillEntry> cycle : cyclesClone) {
            lastCycFnfEntries = new HashMap<>();

            i++;
            for (BillCalculator calculator : calculators) {
                if (fnfCalWatcher.isFnfCalculator(calculator)) {
                    calculator.calculate(context, carrier, billTypeClone, true, cycle);

                    mergeEntriesMap(lastCycFnfEntries, calculator.getFnfEntries());
                } else {
                    calculator.calculate(context, carrier, billTypeClone, false, cycle);
                }

                calculator.clearChargedTaxPenalty();
                calculator.reset();

                // Calculators after the last fnf calculator are not needed for this cycle
                if (fnfCalWatcher.isLastFnfCalculator(calculator)) {
                    // After the last fnf calculator runs, this cycle's numbers are cut to the
                    // watcher's limit and added to the running totals; after the last cycle those
                    // totals are ranked again. Example with limit 2: cycle one {A:10,B:5,C:3}
                    // keeps A and B, cycle two {C:20,B:1} keeps C and B, totals {A:10,B:6,C:20}
                    // return C then A.
                    topFnfEntries = getTopFnfEntries(lastCycFnfEntries, fnfCalWatcher.getFnfMaxLimit());

                    addToFnfEntriesMap(fnfEntriesAccumulated, topFnfEntries);

                    if (i == cyclesClone.size()) {
                        topFnfEntries = getTopFnfEntries(fnfEntriesAccumulated, fnfCalWatcher.getFnfMaxLimit());
                        return getFnfNumbers(topFnfEntries);
                    }
                    break;
                }
            }
        }
        // Reached only if no calculator is reported as the last fnf calculator.
        return null;
    }

    private List<List<BillEntry>> deepCopyEntryCycles(List<List<BillEntry>> cycles) {
        List<List<BillEntry>> cyclesClone = new ArrayList<>(cycles.size());
        for (List<BillEntry> cycle : cycles) {
            cyclesClone.add(deepCopyList(cycle));
        }
        return cyclesClone;
    }

    /**
     * Sums values key by key into accumulatedEntries, changing it in place; a null map adds
     * nothing. Example: {A:2} merged with {A:3,B:1} gives {A:5,B:1}.
     */
    public void mergeEntriesMap(Map<String, Float> accumulatedEntries, Map<String, Float> add) {
        if (add == null) {
            return;
        }
        for (Map.Entry<String, Float> entry : add.entrySet()) {
            String key = entry.getKey();
            if (accumulatedEntries.containsKey(key)) {
                float value = accumulatedEntries.get(key);
                value += entry.getValue();
                accumulatedEntries.put(key, value);
            } else {
                accumulatedEntries.put(key, entry.getValue());
            }
        }
    }

    /**
     * Null for an empty map, otherwise entries sorted by value descending and cut to the first
     * limit entries; a limit of zero yields an empty list.
     */
    private List<Map.Entry<String, Float>> getTopFnfEntries(Map<String, Float> fnfEntries, int limit) {
        List<Map.Entry<String, Float>> topEntries = null;

        if (fnfEntries.size() != 0) {
            topEntries = new ArrayList<>(fnfEntries.entrySet());

            // Highest values first
            Collections.sort(topEntries, new Comparator<Map.Entry<String, Float>>() {
                @Override
                public int compare(Map.Entry<String, Float> lhs, Map.Entry<String, Float> rhs) {
                    return rhs.getValue().compareTo(lhs.getValue());
                }
            });

            if (limit < topEntries.size()) {
                // subList gives a view over the sorted list.
                topEntries = topEntries.subList(0, limit);
            }
        }
        return topEntries;
    }

    /**
     * Same summing as mergeEntriesMap but over a ranked list, so only numbers that made a cycle's
     * top list carry into the totals.
     */
    public void addToFnfEntriesMap(Map<String, Float> accumulatedEntries, List<Map.Entry<String, Float>> add) {
        if (add == null) {
            return;
        }
        for (Map.Entry<String, Float> entry : add) {
            String key = entry.getKey();
            if (accumulatedEntries.containsKey(key)) {
                float value = accumulatedEntries.get(key);
                value += entry.getValue();
                accumulatedEntries.put(key, value);
            } else {
                accumulatedEntries.put(key, entry.getValue());
            }
        }
    }

    /**
     * Keeps the ranking order; null when there is nothing to return, which the caller treats as no
     * new numbers.
     */
    private List<String> getFnfNumbers(List<Map.Entry<String, Float>> topEntries) {
        List<String> fnfNumbers = null;

        if (topEntries != null && topEntries.size() != 0) {
            fnfNumbers = new ArrayList<>(topEntries.size());
            for (Map.Entry<String, Float> entry : topEntries) {
                fnfNumbers.add(entry.getKey());
            }
        }
        return fnfNumbers;
    }


    //--------------------------------------------------------------------------------
    //------------------------------ CALCULATION METHODS END -------------------------
    //--------------------------------------------------------------------------------

    @Override
    public String getBills() {
        // One line per item, then total, then total raised by the package tax percentage. Example:
        // total 200 and tax 15 give AFTER TAX 230.0.
        StringBuilder builder = new StringBuilder();

        for (Model.BillDetailItem bill : bills) {
            builder.append(bill.item + ": " + bill.value + "\n");
        }
        builder.append("TOTAL: " + total + "\n");
        builder.append("AFTER TAX: " + total * (1 + (tax / 100f)) + "\n");
        builder.append("--------------------------\n\n");

        return builder.toString();
    }

    @Override
    public void reset() {
        // Drops everything kept across bill types, including the fnf numbers, the mementos and
        // calculatorsMap, so the next calculation starts over.
        clearStoreBills();
        fnfNumbersList.clear();
        careTaker.clear();
        calculatorsMap = null;
        totalRecurCharges = 0f;
    }

    @Override
    public List<String> getNamesList() {
        List<String> namesList = new ArrayList<>();
        namesList.add(name);
        return namesList;
    }

    @Override
    protected void clearStoreBills() {
        bills.clear();
        billDetailsTypeGroups.clear();
        billDetails.clear();
        totalUsageTax = 0f;
        total = 0f;
    }

    @Override
    public float getTotal() {
        return total;
    }


    /**
     * Adds the tax on the recurring charges to the accumulated usage tax.
     *
     * @return totalUsageTax
     */
    @Override
    public float getTotalUsageTax() {
        // Takes the tax rate of the first calculator, so calculators must hold at least one; the
        // result is written back into the field. Example: recurring charges 100 at rate 15 add 15.
        totalUsageTax += totalRecurCharges * (calculators.get(0).tax / 100f);
        return totalUsageTax;
    }

    @Override
    public float getTotalFixedTax() {
        // Example: total 200 at tax 15 gives 30.
        return total * (tax / 100f);
    }

    @Override
    public Model.BillDetailItem[] getBillDetail(float usageTax, float fixedTax) {
        // The two extra slots at the end hold the usage tax and fixed tax rows after the bill
        // items.
        Model.BillDetailItem[] billInArray = new Model.BillDetailItem[bills.size() + 2];
        bills.toArray(billInArray);

        billInArray[billInArray.length - 2] = new Model.BillDetailItem("Usage Tax", usageTax);
        billInArray[billInArray.length - 1] = new Model.BillDetailItem("Fixed Tax", fixedTax);
        return billInArray;
    }

    private void getStateFromMemento(Memento memento) {
        // Appends the snapshot's lists and adds its totals to the live state; a null memento,
        // meaning no result for that key, adds nothing.
        if (memento != null) {
            memento.getBills();
            this.bills.addAll(memento.getBills());
            billDetailsTypeGroups.addAll(memento.getBillDetailsTypeGroups());
            billDetails.addAll(memento.getBillDetails());
            total += memento.getTotal();
            totalUsageTax += memento.getTotalUsageTax();
        }
    }

    @Override
    public SparseArray<Model.BillDetailsGroup[]> getBillDetailsGrouping() {
        // Sorting reorders billDetails itself so the walk below sees entries in date order.
        Collections.sort(billDetails, BillEntry.DATE_COMPARATOR);
        List<Model.BillDetailsGroup> dateGroups = new ArrayList<>();

        if (!billDetails.isEmpty()) {
            List<BillEntry> tmpList = new ArrayList<>();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(billDetails.get(0).date);

            // Consecutive entries on the same calendar day in the default time zone form one
            // group, labeled with the first entry's date. Example: two entries on Mar 1 and one on
            // Mar 2 give Mar 1 with two and Mar 2 with one.
            for (BillEntry billDetail : billDetails) {
                // The calendar still holds the previous entry's date; for the first entry it was
                // set to that same date above, so the first entry always joins the empty group.
                int prevEra = calendar.get(Calendar.ERA);
                int prevYear = calendar.get(Calendar.YEAR);
                int prevDay = calendar.get(Calendar.DAY_OF_YEAR);

                calendar.setTime(billDetail.date);

                int currEra = calendar.get(Calendar.ERA);
                int currYear = calendar.get(Calendar.YEAR);
                int currDay = calendar.get(Calendar.DAY_OF_YEAR);

                if (currEra == prevEra && currYear == prevYear && currDay == prevDay || tmpList.isEmpty()) {
                    tmpList.add(billDetail);
                } else {
                    dateGroups.add(new Model.BillDetailsGroup(
                            BILL_DETAILS_DATE_GROUP_FORMAT.format(tmpList.get(0).date),
                            tmpList.toArray(new BillEntry[tmpList.size()])));
                    tmpList.clear();
                    tmpList.add(billDetail);
                }
            }

            // Closes the last open group, which the loop never flushes.
            if (!tmpList.isEmpty()) {
                dateGroups.add(new Model.BillDetailsGroup(
                        BILL_DETAILS_DATE_GROUP_FORMAT.format(tmpList.get(0).date),
                        tmpList.toArray(new BillEntry[tmpList.size()])));
            }
        }

        // Keyed by the two menu ids: grouping by bill type and grouping by date.
        SparseArray<Model.BillDetailsGroup[]> result = new SparseArray<>();
        result.put(R.id.menu_type, billDetailsTypeGroups.toArray(new Model.BillDetailsGroup[billDetailsTypeGroups.size()]));
        result.put(R.id.menu_date, dateGroups.toArray(new Model.BillDetailsGroup[dateGroups.size()]));
        return result;
    }

    /**
     * Loads the separate keys and the combined key; CareTaker removes the separate ones whenever
     * it stores the combined key.
     */
    private void getStatesFromCareTake() {
        getStateFromMemento(careTaker.get("call"));
        getStateFromMemento(careTaker.get("sms"));
        getStateFromMemento(careTaker.get("data"));
        getStateFromMemento(careTaker.get("call, sms, data"));
    }

    //--------------------------------------------------------------------------------
    //------------------------------ OPERATIONS START --------------------------------
    //--------------------------------------------------------------------------------


    @Override
    public float getSubcriptionCharges() {
        return 0f;
    }

    @Override
    public void calculateRecurringCharges(long startTime, long endTime) {
        // Mementos are merged back first because calculateAndStoreBills clears the live lists
        // after each bill type.
        getStatesFromCareTake();

        for (DayBasedRecurringCharges charges : recurring_charges) {
            float recCharge = charges.calculateRecurringCharges(startTime, endTime);
            String desc = TextUtils.isEmpty(charges.description) ? "Other" : charges.description;
            // Whole rate units in the charge; above one the comment shows rate times count.
            // Example: rate 10 and charge 30 give "10.00 * 3", charge 10 gives "10.00".
            int multiple = (int) (recCharge / charges.rate);
            String comments = multiple <= 1 ? String.format(Locale.US, "%.2f", recCharge) : String
                    .format(Locale.US, "%.2f * %s", charges.rate, multiple);
            bills.add(new Model.BillDetailItem(desc, recCharge, comments));
            total += recCharge;
            // totalRecurCharges feeds the recurring-charge tax in getTotalUsageTax.
            totalRecurCharges += recCharge;
        }
    }

    //--------------------------------------------------------------------------------
    //------------------------------ OPERATIONS END --------------------------------
    //--------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------
    //------------------------------ MEMENTO METHODS START ------------------------
    //--------------------------------------------------------------------------------
    private Memento saveStateToMemento() {
        // The Memento constructor passes each list through shalowCopyList, and this runs before
        // the caller clears the live lists.
        return new MementoBuilder()
                .setBills(bills)
                .setBillDetailsTypeGroups(billDetailsTypeGroups)
                .setBillDetails(billDetails)
                .setTotal(total)
                .setTotalUsageTax(totalUsageTax)
                .createMemento();
    }

    @Override
    public DeepCopyable deepCopy() {
        return null;
    }

    @Override
    public List<String> getFnfNumbersList() {
        return copyStringList(fnfNumbersList);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPackageType() {
        return packageType;
    }

    @Override
    public AbstractPackage applyOffers(Context context, List<BillEntry>[] entries, BillType[] billTypes, Map<String, AbstractOffer> offersMap, String[] subscriberNetworks, boolean compareAll) {
        List<AbstractOffer> offersList = getOfferObjectsList(offersMap);

        // With compareAll each offer decorates this, so applied offers chain one after another.
        AbstractPackage prevPlan = this;

        List<BillCalculator> allApplicableCalculators = new ArrayList<>();

        // first calculate call offers
        for (AbstractOffer offer : offersList) {
            if (Thread.interrupted())
                return null;
            if (offer instanceof TariffOfferCall) {
                // Without compareAll, every call offer decorates the base package, so only the
                // last applied one is carried forward.
                offer.setDecoratedPackage(compareAll ? prevPlan : this);
                offer.setForceApply(compareAll);
                offer.calculateAndStoreBills(context, entries, billTypes);
                if (offer.isApplied()) {
                    // With compareAll, the applied offer's calculators are gathered so later
                    // offers run them too.
                    if (compareAll)
                        allApplicableCalculators.addAll(offer.calculators);
                    prevPlan = offer;
                }
            }
        }

        // plan after the call offers
        AbstractPackage callPlan = prevPlan;

        // now calculate sms offers
        for (AbstractOffer offer : offersList) {
            if (Thread.interrupted())
                return null;
            if (offer instanceof TariffOfferSms) {
                if (compareAll)
                    offer.calculators.addAll(allApplicableCalculators); // add applicable calculators to offer
                // Without compareAll, SMS offers decorate the call result rather than each other.
                offer.setDecoratedPackage(compareAll ? prevPlan : callPlan);
                offer.setForceApply(compareAll);
                offer.calculateAndStoreBills(context, entries, billTypes);
                if (offer.isApplied()) {
                    if (compareAll) {
                        offer.calculators.removeAll(allApplicableCalculators); // remove all added calculators so that we are left with sms offer calculators
                        allApplicableCalculators.addAll(offer.calculators); // now that we have sms calculators, add them to all calculators
                    }
                    prevPlan = offer;
                }
            }
        }

        // plan after the sms offers
        AbstractPackage smsPlan = prevPlan;

        // now calculate data offers
        // sort before using binary search
        if (subscriberNetworks != null)
            Arrays.sort(subscriberNetworks);

        // subscriberNetworks was sorted because binarySearch needs sorted input; an offer whose
        // network type is absent is skipped, while a null network type or a null array lets it
        // through.
        for (AbstractOffer offer : offersList) {
            if (Thread.interrupted())
                return null;
            if (offer instanceof TariffOfferData) {
                if (subscriberNetworks != null && offer.networkType != null && Arrays.binarySearch(subscriberNetworks, offer.networkType) < 0) {
                    continue;
                }

                if (compareAll)
                    offer.calculators.addAll(allApplicableCalculators); // add applicable calculators to offer
                // Without compareAll, data offers decorate the SMS result.
                offer.setDecoratedPackage(compareAll ? prevPlan : smsPlan);
                offer.setForceApply(compareAll);
                offer.calculateAndStoreBills(context, entries, billTypes);
                if (offer.isApplied()) {
                    if (compareAll) {
                        offer.calculators.removeAll(allApplicableCalculators); // remove all added calculators so that we are left with data offer calculators
                        allApplicableCalculators.addAll(offer.calculators); // now that we have data calculators, add them to all calculators
                    }
                    prevPlan = offer;
                }
            }
        }

        // now check for combo offers
        for (AbstractOffer offer : offersList) {
            if (Thread.interrupted())
                return null;
            if (offer instanceof TariffOfferCombo) {
                if (subscriberNetworks != null && offer.networkType != null && Arrays.binarySearch(subscriberNetworks, offer.networkType) < 0) {
                    continue;
                }
                if (compareAll)
                    offer.calculators.addAll(allApplicableCalculators); // add applicable calculators to offer
                // Combo offers decorate the base package unless compareAll chains them; their
                // calculators are not gathered since no pass follows.
                offer.setDecoratedPackage(compareAll ? prevPlan : this);
                offer.setForceApply(compareAll);
                offer.calculateAndStoreBills(context, entries, billTypes);
                if (offer.isApplied()) {
                    if (compareAll) {
                        offer.calculators.removeAll(allApplicableCalculators); // remove all added calculators so that we are left with combo offer calculators
                    }
                    prevPlan = offer;
                }
            }
        }

        return prevPlan;
    }

    @Override
    public void setTotalUsageTax(float totalUsageTax) {
        this.totalUsageTax = totalUsageTax;
    }

    /**
     * Names missing from the map are skipped; each found offer is taken through deepCopy rather
     * than used from the map directly.
     */
    public List<AbstractOffer> getOfferObjectsList(Map<String, AbstractOffer> offersMap) {
        List<AbstractOffer> offersList = new ArrayList<>();
        // Rewrites availableOffers in place; its order afterwards follows HashSet iteration, which
        // sets the order offers are tried in applyOffers.
        removeDuplicateObjects(availableOffers);

        for (String offerName : availableOffers) {
            if (offersMap.get(offerName) != null) {
                offersList.add((AbstractOffer) offersMap.get(offerName).deepCopy());
            }
        }
        return offersList;
    }

    private void removeDuplicateObjects(List list) {
        HashSet set = new HashSet<>();
        set.addAll(list);
        list.clear();
        list.addAll(set);
    }

    /**
     * One memento per bill-type key, preferring the cheaper total; the combined key competes
     * against the sum of all stored keys.
     */
    static class CareTaker {
        private Map<String, Memento> mementoList = new HashMap<String, Memento>();

        public boolean add(String key, Memento memento) {
            return add(key, memento, false);
        }

        public boolean add(String key, Memento memento, boolean forceAdd) {
            boolean isUpdated = false;
            // Add the memento against the respective key
            if (mementoList.get(key) != null) {
                // An existing entry is replaced only by a lower total or when forced; an equal
                // total keeps the older one.
                if (memento.total < mementoList.get(key).total || forceAdd) {
                    mementoList.put(key, memento);
                    isUpdated = true;
                }
            } else if (key.equalsIgnoreCase("call, sms, data")) {
                float totalBill = 0;
                for (Memento m : mementoList.values()) {
                    totalBill += m.total;
                }
                if (mementoList.isEmpty() || memento.total < totalBill || forceAdd) {
                    mementoList.clear();
                    mementoList.put(key, memento);
                    isUpdated = true;
                }
            } else {
                // A new separate key is always stored.
                mementoList.put(key, memento);
                isUpdated = true;
            }

            return isUpdated;
        }

        public Memento get(String key){
            return mementoList.get(key);
        }

        public void clear() {
            mementoList.clear();
        }
    }

    /**
     * Records the calculators carrying a TopNumbersFilter, in the order given, and the largest
     * limit among those filters; with none it reports not watching and both calculator checks
     * return false.
     */
    static class FnfCalWatcher {

        private List<BillCalculator> fnfCals = new ArrayList<>();
        private int limit;
        private boolean dontWatch;

        FnfCalWatcher(List<BillCalculator> calculators) {
            findFnfCalculators(calculators);
            if (fnfCals.size() == 0) {
                dontWatch = true;
            }
        }

        private void findFnfCalculators(List<BillCalculator> calculators) {
            for (BillCalculator calculator : calculators) {
                for (Filter filter : calculator.filters) {
                    if (filter instanceof TopNumbersFilter) {
                        fnfCals.add(calculator);
                        // limit starts at zero, so it ends as the largest TopNumbersFilter limit.
                        // Example: limits 3 and 5 give 5.
                        int limit = ((TopNumbersFilter) filter).getLimit();
                        if (limit > this.limit) {
                            this.limit = limit;
                        }
                    }
                }
            }
        }

        public boolean isFnfCalculator(BillCalculator calculator) {
            if (dontWatch) {
                return false;
            }
            return fnfCals.contains(calculator);
        }

        public boolean isLastFnfCalculator(BillCalculator calculator) {
            if (dontWatch) {
                return false;
            }
            // The last fnf calculator is the final one found in list order, which after
            // sortCalcsByCode has the highest code among them.
            return fnfCals.indexOf(calculator) == fnfCals.size() - 1;
        }

        public boolean isWatching() {
            return !dontWatch;
        }

        public List<BillCalculator> getFnfCalculators() {
            return fnfCals;
        }

        public int getFnfMaxLimit() {
            return limit;
        }
    }

    /**
     * Snapshot of one bill type's result; total is package-visible because CareTaker reads it
     * directly to compare.
     */
    static class Memento {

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

    /**
     * Collects the fields for a Memento; a setter not called leaves that list null or that total
     * zero.
     */
    static class MementoBuilder {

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

        public Memento createMemento() {
            return new Memento(bills, billDetailsTypeGroups, billDetails, total, totalUsageTax);
        }
    }
}
