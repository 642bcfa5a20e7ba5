/*
 * Parcelable creator for ReceivedFilter: the untyped interface methods delegate to createFilter,
 * which rebuilds a filter from a Parcel, and createFilterArray, which allocates typed arrays.
 */
package com.torviren.quavero.filters.smsfilters;

import android.os.Parcel;
import android.os.Parcelable;

final class ReceivedFilterCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return createFilter(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createFilterArray(size);
    }

    public Filter createFilter(Parcel parcel) {
        return new ReceivedFilter(parcel);
    }

    public Filter[] createFilterArray(int size) {
        return new ReceivedFilter[size];
    }
}
