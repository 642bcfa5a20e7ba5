package com.torviren.quavero.tariff.filters;

import android.content.Context;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A filter that accepts only the numbers with the highest total value.
 *
 */
public class TopNumbersFilter extends Filter {

    /**
     * How many of the top numbers, in terms of the summed value field
     * of their bill entries, are accepted.
     *
     */
    @Expose
    private int limit;

    /**
     * A set of normalized numbers that have been calculated as top numbers
     * and are accepted by {@link #accept(BillEntry)}
     */
    private Set<String> mNormalizedNumbers;
    
    /**
     * Supplying the set in advance makes prepare return without computing anything. The set is
     * used as given.
     */
    public TopNumbersFilter(Set<String> list){
    	mNormalizedNumbers = list;
    }
    
    /**
     * Keeps at most limit numbers from the front of the list, so the list must already be ranked.
     * A null list leaves the current set unchanged.
     */
    public void setTopNumbers(List<String> topNumbers) {
		if (topNumbers != null){
			if (limit < topNumbers.size()) {
				topNumbers = topNumbers.subList(0, limit);
			}
			mNormalizedNumbers = new HashSet<String>(topNumbers);
		}
	}

    @Override
    public void reset() {
        super.reset();
        // Clearing the set makes the next prepare recompute the top numbers.
        mNormalizedNumbers = null;
    }

    @Override
    public boolean accept(BillEntry entry) {
        // The set must first be filled by prepare, setTopNumbers or the set constructor.
        return mNormalizedNumbers.contains(entry.normalizedNumber);
    }

    @Override
    public void prepare(Context context, String operator, List<Filter> filters,
            List<BillEntry> billEntries) {
        // Already computed or supplied, so other filters are not prepared again either.
        if (mNormalizedNumbers != null) {
            return;
        }
        super.prepare(context, operator, filters, billEntries);
        // The other filters are prepared first because their accept is called below. The equals
        // test keeps this filter from preparing or filtering itself.
        for (Filter f : filters) {
        	if (!f.equals(this)){
        		f.prepare(context, operator, filters, billEntries);
        	}
        }
        /* Accumulate the sums of each entry. */
        Map<String, Long> entrySums = new HashMap<String, Long>();
        // Only entries that pass every other filter count toward the ranking.
        outer: for (BillEntry entry : billEntries) {
            /* No point considering entries that won't pass a filter. */
            for (Filter f : filters) {
                if (!f.equals(this) && !f.accept(entry)) {
                    continue outer;
                }
            }
            String normalizedNumber = entry.normalizedNumber;
            // Sums are kept as long per number. For example, values 30 and 45 for one number give
            // 75.
            if (entrySums.containsKey(normalizedNumber)) {
                long previousValue = entrySums.get(normalizedNumber);
                entrySums.put(normalizedNumber,
                        previousValue + entry.value);
            } else {
                entrySums.put(normalizedNumber, entry.value);
            }
        }

        /* Then sort the sums in descending order. */
        List<Map.Entry<String, Long>> mapEntries = new ArrayList<Map.Entry<String, Long>>(entrySums.entrySet());
        // Equal sums keep HashMap iteration order, which is unspecified, so the limit may cut
        // between tied numbers arbitrarily.
        Collections.sort(mapEntries, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> lhs, Map.Entry<String, Long> rhs) {
                /* Descending order*/
                return rhs.getValue().compareTo(lhs.getValue());
            }
        });

        /* Limit that many numbers to accept */
        if (limit < mapEntries.size()) {
            // With limit 0 the list becomes empty and no number is accepted.
            mapEntries = mapEntries.subList(0, limit);
        }
        Set<String> normalizedNumbers = new HashSet<String>(limit);
        for (Map.Entry<String, Long> entry : mapEntries) {
            normalizedNumbers.add(entry.getKey());
        }

        mNormalizedNumbers = normalizedNumbers;
    }

    @Override
    public String toString() {
        return "TopNumbersFilter [limit=" + limit + ", mNormalizedNumbers=" + mNormalizedNumbers + "]";
    }


    @Override
    public String produceCalculationMechanism(String service) {
        return super.produceCalculationMechanism(service) + " on "+limit+" FnF numbers";
    }

    @Override
    public int getSentencePriority() {
        return 6;
    }

	public int getLimit() {
		return limit;
	}

    public TopNumbersFilter() {

    }
	
    /**
     * Creates a deep copy of {@code other}
     *
     */
    public TopNumbersFilter(TopNumbersFilter other) {
        // The copy gets no top numbers and computes its own in prepare.
        this.limit = other.limit;
    }

	@Override
	public Filter deepCopy() {
		return new TopNumbersFilter(this);
	}
}
