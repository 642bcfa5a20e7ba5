/*
 * Defines what each call-type filter supplies: SQL builders for an hourly chart and for a carrier
 * ranking with its breakdown, styling for bar and progress rows, and binding of ranking cursors
 * into donut and text cards. Filters travel as Parcelables. saveToBundle and fromBundle store one
 * filter under a single key built from this class's name, and Android uses the concrete class's
 * CREATOR when reading it back.
 */
package com.torviren.quavero.filters.phonefilters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.phone.BarCardHolder;
import com.torviren.quavero.phone.ChartViewHolder;
import com.torviren.quavero.phone.NetworkRowViewHolder;
import com.torviren.quavero.phone.TopContactViewHolder;
import com.torviren.quavero.util.SqlSelectBuilder;

/**
 * Represents a filtration available to call analytics.
 * Specifically: all calls, incoming calls, and outgoing calls.
 */
public abstract class Filter implements Parcelable {

    /**
     * Returns null if the bundle holds nothing under the key; otherwise the result is whichever
     * subclass was saved.
     */
    public static Filter fromBundle(final Bundle inBundle) {
        return inBundle.getParcelable(BUNDLE_KEY);
    }

    /**
     * Final, so every caller of getQueries gets limit -1, which the shown subclasses double to -2
     * for their breakdown query.
     */
    public final SqlSelectBuilder[] getQueries(final Context context, final DataRange dataRange) {
        return buildSubQueries(context, dataRange, -1);
    }

    /**
     * Returns the call type code of this filter.
     */
    public abstract int getTypeCode();

    public abstract SqlSelectBuilder buildQuery(Context context, DataRange dataRange);

    public abstract SqlSelectBuilder[] buildSubQueries(Context context, final DataRange dataRange, final int limit);

    public abstract void styleBarCard(final BarCardHolder barHolder);

    public abstract TextView getBarFirstView(final BarCardHolder barHolder);

    public abstract TextView getBarSecondView(final BarCardHolder barHolder);

    public abstract void styleProgressRow(final TopContactViewHolder viewHolder);

    public abstract void applyProgress(final TopContactViewHolder viewHolder, final float progress);

    public abstract TextView getProgressFirstView(final TopContactViewHolder holder);

    public abstract TextView getProgressSecondView(final TopContactViewHolder holder);

    public abstract void bindDonutCard(final Context context, final ChartViewHolder chartHolder, final Cursor baseData, final Cursor subquery);

    public abstract void bindTextCard(final Context context, final NetworkRowViewHolder rowHolder, final Cursor baseData, final Cursor subquery);

    /**
     * Returns a simple identifier associated with the filter.
     */
    public abstract String getName();

    public abstract int getOrder();

    /**
     * A later save to the same bundle overwrites this one, since every subclass uses the same key.
     */
    public void saveToBundle(final Bundle outBundle) {
        outBundle.putParcelable(BUNDLE_KEY, this);
    }

    private static final String BUNDLE_KEY = Filter.class.getName() + ".TAG";

}
