package com.torviren.quavero.tariff.adjusters;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.DeepCopyable;

/**
 * ValueAdjuster changes the given entry in place and returns that same instance.
 */
public abstract class Adjuster extends DeepCopyable
{
    /**
     * Performs adjustments for a {@link com.torviren.quavero.tariff.billentries.BillEntry}.
     * @param billEntry The {@code BillEntry} to be adjusted.
     * @return The adjusted {@code BillEntry}.
     */
    public abstract BillEntry adjust(BillEntry billEntry);
}
