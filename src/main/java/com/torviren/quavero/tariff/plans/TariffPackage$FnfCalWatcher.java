package com.torviren.quavero.tariff.plans;

import com.torviren.quavero.tariff.BillCalculator;
import com.torviren.quavero.tariff.filters.Filter;
import com.torviren.quavero.tariff.filters.TopNumbersFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects, in the given order, calculators that have a TopNumbersFilter, plus the largest limit
 * among them. With none, every query returns false.
 */
class FnfCalWatcher {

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
        // "Last" means the final fnf calculator in list order, the highest code once sorted.
        return fnfCals.indexOf(calculator) == fnfCals.size() - 1;
    }

    public boolean isWatching() {
        return !dontWatch;
    }

    public List<BillCalculator> getFnfCalculators() {
        return fnfCals;
    }

    /**
     * 0 when no fnf calculator was found.
     */
    public int getFnfMaxLimit() {
        return limit;
    }
}
