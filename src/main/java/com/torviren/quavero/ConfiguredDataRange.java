/*
 * Supplies a two-element period whose start and end are the custom dates that DataRange stores for
 * the given context.
 */
package com.torviren.quavero;

import android.content.Context;

import com.torviren.quavero.triggers.PeriodProvider;

final class ConfiguredDataRange extends PeriodProvider {
    @Override
    public long[] getPeriodBounds(Context context) {
        return new long[]{DataRange.getCustomStartDate(context), DataRange.getCustomEndDate(context)};
    }
}
