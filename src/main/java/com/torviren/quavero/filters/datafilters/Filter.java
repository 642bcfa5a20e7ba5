package com.torviren.quavero.filters.datafilters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.datausage.TopAppRow;
import com.torviren.quavero.datausage.TopAppViewHolder;
import com.torviren.quavero.util.SqlSelectBuilder;

/**
 * Base of the data-usage filters. Each filter builds a per-app usage query and binds its rows.
 * Subclasses write nothing to the parcel.
 */
public abstract class Filter implements Parcelable {

	/**
	 * There is one fixed key, so a bundle holds at most one filter. Saving another replaces it.
	 */
	private static final String bundleKey = Filter.class.getName() + "Filter";

	/**
	 * Returns null when no filter was saved under the key.
	 */
	public static Filter fromBundle (Bundle bundle) {
		return bundle.getParcelable(bundleKey);
	}

	public void saveToBundle (Bundle bundle) {
		bundle.putParcelable(bundleKey, this);
	}

	/**
	 * Builds the query for the apps matched by this filter
	 *
	 * @param context
	 * @param dataRange the time range to query
	 * @param resultLimit the maximum number of rows
	 * @return The builder for the query
	 */
	public abstract SqlSelectBuilder buildQuery (Context context, DataRange dataRange, int resultLimit);

	/**
	 * Binds the information from a query to an item in the top app list.
	 */
	public abstract void bindSummary (Context context, TopAppRow row, Cursor cursor);

	/**
	 * Binds the information from a query to an item in the app list
	 */
	public abstract void bindListItem (Context context, Cursor cursor, TopAppViewHolder holder);

	/**
	 * Each filter returns its own constant: 0 for downloaded, 1 for uploaded, 2 for combined.
	 */
	public abstract int getType ();
}
