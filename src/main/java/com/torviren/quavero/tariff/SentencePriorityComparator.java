/*
 * Orders filters by ascending getSentencePriority, so produceCalculationMechanism writes their
 * sentences in that order.
 */
package com.torviren.quavero.tariff;

import com.torviren.quavero.tariff.filters.Filter;

import java.util.Comparator;

class SentencePriorityComparator implements Comparator<Filter> {

    private final BillCalculator calculator;

    SentencePriorityComparator(BillCalculator calculator) {
        this.calculator = calculator;
    }

    @Override
    public int compare(Filter f1, Filter f2) {
        int p1 = f1.getSentencePriority();
        int p2 = f2.getSentencePriority();
        int result;
        if (p1 < p2) {
            result = -1;
        } else if (p1 == p2) {
            // Equal priorities return 0, and since Collections.sort is stable such filters keep
            // their list order.
            result = 0;
        } else {
            result = 1;
        }
        return result;
    }
}
