package com.torviren.quavero.tariff.recur;

import com.torviren.quavero.util.DeepCopyable;
import java.util.concurrent.TimeUnit;
import com.google.gson.annotations.Expose;

/**
 * Class to hold the information about day based recurring charges
 */
public class DayBasedRecurringCharges extends DeepCopyable {

    @Expose
    public float rate;
    /**
     * description to represent (in form of string) of the day based recurring charges rate, pulse information
     */
    @Expose
    public String description;
    /**
     * Length of one charging pulse in days, since the day count is divided by it; it must not be
     * zero.
     */
    @Expose
    public float pulse;

    /**
     * Calculation rules
     */
    public float calculateRecurringCharges(long startDateMs, long endDateMs) {
        //calculate the rule form start date and end date
        int calculatedPulses = (int) ((TimeUnit.MILLISECONDS.toDays((endDateMs - startDateMs)) + pulse - 1) / pulse);
        // A started pulse is charged in full: 10 days with pulse 7 gives (10 + 7 - 1) / 7 = 2.28,
        // truncated to 2 pulses, so 2 * rate.
        return calculatedPulses * rate;
    }

    @Override
    public String toString() {
        return "DayBasedRecurringCharges [name=" + description + ", rate=" + rate + ", pulse=" + pulse + "]";
    }

    public DayBasedRecurringCharges() {

    }

    public DayBasedRecurringCharges(DayBasedRecurringCharges item) {

        this.rate = item.rate;
        this.description = item.description;
        this.pulse = item.pulse;
    }

    /**
     * The fields are primitives and an immutable String, so a field-by-field copy is enough.
     */
    @Override
    public DayBasedRecurringCharges deepCopy() {
        return new DayBasedRecurringCharges(this);
    }
}
