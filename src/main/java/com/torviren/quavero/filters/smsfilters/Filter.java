package com.torviren.quavero.filters.smsfilters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.phone.ChartViewHolder;
import com.torviren.quavero.sms.ContactViewHolder;
import com.torviren.quavero.sms.NetworkViewHolder;
import com.torviren.quavero.sms.SmsRowHolder;
import com.torviren.quavero.util.SqlSelectBuilder;

/**
 * SMS filters, used for handling data from the SMS database.
 */
public abstract class Filter implements Parcelable {
    /**
     * Resolves to the class name plus "Filter", i.e.
     * "com.torviren.quavero.filters.smsfilters.FilterFilter". Every subclass shares this one
     * key, so a bundle holds at most one filter and saving again replaces it.
     */
    private static final String bundleKey = Filter.class.getName() + "Filter";

    /**
     * Returns null when nothing was saved under bundleKey.
     */
    public static Filter fromBundle(Bundle bundle) {
        return bundle.getParcelable(bundleKey);
    }

    /**
     * Passes -1 as the limit. Implementations that use limit * 2 then get -2.
     */
    public final SqlSelectBuilder[] buildQueries(Context context, DataRange dataRange) {
        return buildSummaryQueries(context, dataRange, -1);
    }

    public abstract SqlSelectBuilder buildMessageQuery(Context context,
                                                       DataRange dataRange,
                                                       int limit);

    // gets message counts per hour and type
    public abstract SqlSelectBuilder buildSummaryQuery(Context context,
                                                       DataRange dataRange);

    public abstract void bindContactRow(Context context, Cursor cursor, ContactViewHolder holder);

    public abstract void bindRow(Context context, SmsRowHolder rowHolder, Cursor cursor);

    public abstract void bindNetworkSummary(Context context,  NetworkViewHolder networkViewHolder, Cursor networksUsedCursor, Cursor totalCarrierOccurrenceCursor);

    public abstract void bindNetworkItem(Context context,  ChartViewHolder networkViewHolder, Cursor networksUsedCursor, Cursor totalCarrierOccurrenceCursor);

    public abstract int getType();

    public abstract SqlSelectBuilder[] buildSummaryQueries(Context context, DataRange dataRange, int limit);

    public void saveToBundle(Bundle bundle) {
        bundle.putParcelable(bundleKey, this);
    }
}
