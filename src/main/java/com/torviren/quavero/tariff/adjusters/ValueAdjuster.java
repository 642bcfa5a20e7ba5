package com.torviren.quavero.tariff.adjusters;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.gson.annotations.Expose;

public class ValueAdjuster extends Adjuster
{
    /**
     * An add of 0 means no increase, and a keep of -1 means no cap. Both are the defaults.
     */
    @Expose
    private float add = 0;
    @Expose
    private float keep = -1;

    /**
     * Instantiates a new {@code ValueAdjuster} with values initialized to default constants.
     */
    public ValueAdjuster()
    {
    }

    /**
     * Instantiates a new {@code ValueAdjuster} with values copied from an existing {@code ValueAdjuster}.
     */
    public ValueAdjuster(ValueAdjuster valueAdjuster)
    {
        this.add  = valueAdjuster.add;
        this.keep = valueAdjuster.keep;
    }

    /**
     * The steps run in order: add, then cap, then clamp. E.g. value 100, add 10, keep 60 gives 60.
     * The float result is truncated back to long, so adding 0.5 to 100 leaves 100.
     */
    @Override
    public BillEntry adjust(BillEntry billEntry)
    {
        // Increase the final value by add
        if(add != 0)
            billEntry.calculationValue += add;

        // Cap the value at keep, so that only the billed value is reported
        if(keep != -1)
            if(billEntry.calculationValue > keep)
                billEntry.calculationValue -= (billEntry.calculationValue - keep);

        // Reset value to a minimum of 0
        if(billEntry.calculationValue < 0)
            billEntry.calculationValue = 0;

        return billEntry;
    }

    @Override
    public Adjuster deepCopy()
    {
        return new ValueAdjuster(this);
    }
}
