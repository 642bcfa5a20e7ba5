/*
 * Rebuilds CombinedFilter objects from a Parcel for the CREATOR field, reading nothing because the
 * filter has no state.
 */
package com.torviren.quavero.filters.phonefilters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates a {@link CombinedFilter} associated with saved state.
 */
final class CombinedFilterCreator implements Parcelable.Creator<Filter> {

	@Override public Filter createFromParcel(final Parcel in) {
		return new CombinedFilter(in);
	}

	@Override public Filter[] newArray(final int size) {
		return new CombinedFilter[size];
	}
}
