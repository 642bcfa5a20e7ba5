/*
 * Restores DownloadedFilter objects from a Parcel for Android; the filter keeps no state, so
 * nothing is read from the source.
 */
package com.torviren.quavero.filters.datafilters;

import android.os.Parcel;
import android.os.Parcelable;

final class DownloadedFilterCreator implements Parcelable.Creator<Filter> {
	@Override
	public Filter createFromParcel (Parcel source) {
		return new DownloadedFilter(source);
	}

	@Override
	public Filter[] newArray (int size) {
		return new DownloadedFilter[size];
	}
}
