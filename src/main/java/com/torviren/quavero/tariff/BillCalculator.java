/*
 * Bills call, SMS or data entries under one tariff rule and builds its text description. Filters
 * decide which entries apply, the first limiter that becomes dirty caps the billable quantity, and
 * adjusters rewrite the entry. Consumers plus rate per pulse then give the charge added to
 * entry.bill, while tax, penalty and optional per-number totals accumulate on the instance. The
 * list form of calculate removes entries it fully bills and leaves partly billed ones with their
 * remainder; the single-entry form marks them isProcess instead. Filters and limiters keep state
 * between entries, and reset clears that state before reuse.
 */
package com.torviren.quavero.tariff;

import android.content.Context;
import android.text.TextUtils;

import com.torviren.quavero.tariff.adjusters.Adjuster;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billtypes.BillType;
import com.torviren.quavero.tariff.consumers.Consumers;
import com.torviren.quavero.tariff.filters.Filter;
import com.torviren.quavero.tariff.limiters.Limiter;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;
import com.torviren.quavero.util.DeepCopyable;
import com.google.gson.annotations.Expose;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillCalculator extends DeepCopyable {

    @Expose
    public String name;
    @Expose
    public String type;
    @Expose
    public int priority;
    @Expose
    public float rate;
    @Expose
    public int pulse;
    @Expose
    public int code;
    @Expose
    public float penalty;
    @Expose
    public float tax;

    // The two following data members are mutable
    public float chargedTax;
    /**
     * Running totals: tax on each non-data charge and, per fully billed non-data entry, penalty
     * plus its tax. The list calculate adds to them across calls; the single-entry calculate
     * clears them first.
     */
    public float chargedPenality;

    @Expose
    public List<Filter> filters = new ArrayList<>();
    @Expose
    public List<Limiter> limiters = new ArrayList<>();
    @Expose
    public List<Adjuster> adjusters = new ArrayList<>();
    @Expose
    public Consumers consumers;

    /**
     * Normalized number to summed bill; null unless a calculate call asked for analysis.
     */
    private Map<String, Float> fnfNumbersMap;

    public BillCalculator() {
    }

    public BillCalculator(BillCalculator other) {
        this.name = other.name;
        this.type = other.type;
        this.priority = other.priority;
        this.rate = other.rate;
        this.pulse = other.pulse;
        this.code = other.code;
        this.penalty = other.penalty;
        this.tax = other.tax;
        // Lists are deep-copied so the copy's filter and limiter state is separate, but consumers
        // is the same object in both; charges start at 0 and the fnf map at null. Each of other's
        // lists must be non-null.
        this.filters = copyFiltersList(other.filters);
        this.limiters = copyLimitersList(other.limiters);
        this.adjusters = copyAdjusterList(other.adjusters);
        this.consumers = other.consumers;
    }

    public void reset() {
        for (Filter filter : filters) {
            filter.reset();
        }
        for (Limiter limiter : limiters) {
            limiter.reset();
        }
        // Adjusters and charged totals are left as they are.
        fnfNumbersMap = null;
    }

    public void clearChargedTaxPenalty() {
        chargedPenality = 0;
        chargedTax = 0;
    }

    public void prepare(Context context, String subscriberHash, List<BillEntry> entries) {
        List<Filter> filters = this.filters;
        // An empty or null filter list becomes a single ACCEPT_ALL_FILTER stored on the instance,
        // so later calls find one filter to run.
        if(filters == null || filters.size() == 0) {
            filters = new ArrayList<>();
            filters.add(Filter.ACCEPT_ALL_FILTER);
            this.filters = filters;
        }
        for (Filter filter : filters) {
            filter.prepare(context, subscriberHash, filters, entries);
        }
    }

    public void calculate(Context context, String subscriberHash, BillType billType,
                          boolean analyseFnf, List<BillEntry> entries) {
        if (entries != null && entries.size() != 0) {
            List<Filter> filters = this.filters;
            // The default filter here stays local and is not stored, unlike in prepare.
            if(filters == null || filters.size() == 0) {
                filters = new ArrayList<>();
                filters.add(Filter.ACCEPT_ALL_FILTER);
            }
            for (Filter filter : filters) {
                filter.prepare(context, subscriberHash, filters, entries);
            }
            if (analyseFnf) {
                // A new map per call, so fnf totals cover only this list.
                this.fnfNumbersMap = new HashMap<>();
            }
            Iterator<BillEntry> iterator = entries.listIterator();
            List<Limiter> limiters = this.limiters;
            List<Adjuster> adjusters = this.adjusters;
            while (iterator.hasNext()) {
                BillEntry e = iterator.next();
                boolean accept = true;
                for (Filter filter : filters) {
                    if (!filter.accept(e)) {
                        accept = false;
                        break;
                    }
                }
                if (accept) {
                    boolean exit = false;
                    long remainder = 0L;
                    boolean isData = type.equalsIgnoreCase("data");
                    for (Limiter limiter : limiters) {
                        // The boolean argument is true for every type except data.
                        limiter.accept(e, !isData);
                        if (limiter.isDirty()) {
                            long billableValue = limiter.getBillableValue(e);
                            remainder = e.calculationValue - billableValue;
                            e.calculationValue = billableValue;
                            exit = true;
                            // The first dirty limiter caps the entry; exit then also ends the
                            // entry loop once this entry is billed, so later entries stay in the
                            // list unbilled.
                            break;
                        }
                    }
                    for (Adjuster adjuster : adjusters) {
                        // Adjusters may return another object; e now refers to it, while
                        // iterator.remove still removes the listed element.
                        e = adjuster.adjust(e);
                    }
                    float bill = 0;
                    if (consumers != null) {
                        bill += consumers.consume(e);
                    }
                    if (!isData) {
                        // Rounds up to whole pulses before multiplying: 61 with pulse 60 gives
                        // (61+59)/60 = 2 units, so 2 × rate. A pulse of 0 makes this long division
                        // throw ArithmeticException.
                        bill += (int) ((e.calculationValue + pulse - 1) / pulse) * rate;
                    } else {
                        // Data is charged pro rata, e.g. 1536 with pulse 1024 gives 1.5 × rate.
                        bill += ((float) e.calculationValue / pulse) * rate;
                    }
                    if (!isData) {
                        // tax is a percentage: 10 on a bill of 2.0 adds 0.2.
                        chargedTax += ((tax / 100.0f) * bill);
                    }
                    e.bill += bill;
                    if (analyseFnf) {
                        keepFnfEntry(e);
                    }
                    if (remainder <= 0) {
                        // Fully billed: dropped from the list, usage recorded, and for non-data
                        // one penalty plus its tax charged, e.g. penalty 1 with tax 10 adds 1.1.
                        iterator.remove();
                        billType.calculateUsage(pulse, e);
                        if (!isData) {
                            chargedPenality += penalty + ((tax / 100.0f) * penalty);
                        }
                    } else {
                        // Partly billed: the entry stays with only the unbilled remainder for a
                        // later calculator.
                        e.calculationValue = remainder;
                    }
                    if (exit) {
                        break;
                    }
                }
            }
        }
    }

    public void calculate(Context context, BillEntry entry, BillType billType, boolean analyseFnf) {
        // Charges here cover only this one entry.
        clearChargedTaxPenalty();
        if (entry != null) {
            List<Filter> filters = this.filters;
            // The map is kept across calls, so totals build up over successive entries until reset
            // clears it.
            if (analyseFnf && fnfNumbersMap == null) {
                fnfNumbersMap = new HashMap<>();
            }
            List<Limiter> limiters = this.limiters;
            List<Adjuster> adjusters = this.adjusters;

            boolean accept = true;
            // No default filter is added here; an empty list accepts every entry.
            for (Filter filter : filters) {
                if (!filter.accept(entry)) {
                    accept = false;
                    break;
                }
            }
            if (accept) {
                boolean exit = false;
                long remainder = 0L;
                boolean isSubscribedDataPlan = type.equalsIgnoreCase("data");
                for (Limiter limiter : limiters) {
                    if(limiter.isDirty()) {
                        // A limiter already dirty from earlier entries ends the call without
                        // billing the entry.
                        return;
                    } else {
                        limiter.accept(entry, !isSubscribedDataPlan);
                    }
                    if (limiter.isDirty()) {
                        long billableValue = limiter.getBillableValue(entry);
                        remainder = entry.calculationValue - billableValue;
                        entry.calculationValue = billableValue;
                        exit = true;
                        break;
                    }
                }
                for (Adjuster adjuster : adjusters) {
                    entry = adjuster.adjust(entry);
                }
                float bill = 0;
                if (consumers != null) {
                    bill += consumers.consume(entry);
                }
                if (!isSubscribedDataPlan) {
                    bill += (int) ((entry.calculationValue + pulse - 1) / pulse) * rate;
                } else {
                    bill += ((float) entry.calculationValue / pulse) * rate;
                }
                if (!isSubscribedDataPlan) {
                    chargedTax += ((tax / 100.0f) * bill);
                }
                entry.bill += bill;
                if (analyseFnf) {
                    keepFnfEntry(entry);
                }
                if (remainder <= 0) {
                    // Marked processed instead of being removed, since there is no list here.
                    entry.isProcess = true;
                    billType.calculateUsage(pulse, entry);
                    if (!isSubscribedDataPlan) {
                        chargedPenality += penalty + ((tax / 100.0f) * penalty);
                    }
                } else {
                    entry.calculationValue = remainder;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "BillCalculator [name=" + name + ", type=" + type + ", priority=" + priority
                + ", rate=" + rate + ", pulse=" + pulse + ", penality=" + penalty + ", filters="
                + filters + ", limiters=" + limiters + ", adjusters=" + adjusters + ", consumers="
                + consumers + "]";
    }

    public PlansComparisonAdapter.Model.TariffDetailItem produceCalculationMechanism(String locale) {
        StringBuilder desc = new StringBuilder();
        List<Filter> sortedFilters = new ArrayList<>(filters);
        // Filter sentences in ascending sentence priority.
        Collections.sort(sortedFilters, new SentencePriorityComparator(this));
        for (Filter filter : sortedFilters) {
            desc.append(filter.produceCalculationMechanism(type));
        }
        String pulseLabel = "";
        if (type.equalsIgnoreCase("call")) {
            // Call pulses are seconds; whole minutes use integer division, so 90 shows as "min"
            // and 120 as "2 mins".
            if (pulse < 60) {
                pulseLabel = pulse + " sec";
            } else {
                int i = pulse / 60;
                if (i == 1) {
                    pulseLabel = "min";
                } else {
                    pulseLabel = i + " mins";
                }
            }
        } else if (type.equalsIgnoreCase("sms")) {
            if (pulse == 1) {
                pulseLabel = "sms";
            } else {
                pulseLabel = pulse + " sms";
            }
        } else if (type.equalsIgnoreCase("data")) {
            if (pulse == 1) {
                pulseLabel = "KB";
            } else {
                pulseLabel = pulse + " KB";
            }
        }
        String ratestr = "";
        // A rate of 0 shows as "free" with no pulse label; otherwise it is the locale argument,
        // the rate formatted with "#.##" in US style and the pulse label, e.g. rate 1.5 on a 60
        // second call pulse gives "<locale> 1.5/min".
        if (rate == 0) {
            ratestr = "free";
        } else {
            Locale us = Locale.US;
            DecimalFormat decFormat = (DecimalFormat) NumberFormat.getNumberInstance(us);
            decFormat.applyPattern("#.##");
            ratestr = locale + " " + decFormat.format(rate) + "/" + pulseLabel;
        }
        if (limiters != null && limiters.size() > 0) {
            for (Limiter limiter : limiters) {
                // Limiter descriptions are appended even to "free".
                ratestr = ratestr + limiter.produceCalculationMechanism(type);
            }
        }
        String sentence = desc.toString();
        if (TextUtils.isEmpty(sentence)) {
            // With no filter text, the type itself becomes the sentence.
            sentence = type;
        }
        return new PlansComparisonAdapter.Model.TariffDetailItem(sentence, ratestr);
    }

    public void keepFnfEntry(BillEntry entry) {
        if (fnfNumbersMap != null) {
            String normalizedNumber = entry.normalizedNumber;
            // Adds the entry's current bill, which includes amounts added to it by earlier
            // calculations.
            if (fnfNumbersMap.containsKey(normalizedNumber)) {
                float previousBill = fnfNumbersMap.get(normalizedNumber);
                fnfNumbersMap.put(normalizedNumber, entry.bill + previousBill);
            } else {
                fnfNumbersMap.put(normalizedNumber, entry.bill);
            }
        }
    }

    public Map<String, Float> getFnfEntries() {
        return fnfNumbersMap;
    }

    private List<Filter> copyFiltersList(List<Filter> oldSet) {
        List<Filter> tmp = new ArrayList<>();
        for (Filter filter : oldSet) {
            tmp.add((Filter) filter.deepCopy());
        }
        return tmp;
    }

    private List<Limiter> copyLimitersList(List<Limiter> oldSet) {
        List<Limiter> tmp = new ArrayList<>();
        for (Limiter limiter : oldSet) {
            tmp.add((Limiter) limiter.deepCopy());
        }
        return tmp;
    }

    private List<Adjuster> copyAdjusterList(List<Adjuster> oldSet) {
        List<Adjuster> tmp = new ArrayList<>();
        for (Adjuster adjuster : oldSet) {
            tmp.add((Adjuster) adjuster.deepCopy());
        }
        return tmp;
    }

    @Override
    public BillCalculator deepCopy() {
        return new BillCalculator(this);
    }
}
