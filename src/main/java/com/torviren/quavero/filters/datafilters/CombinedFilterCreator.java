/*
 * Lets Android rebuild CombinedFilter objects from a Parcel; since the filter writes no state, the
 * source parcel is passed on unread.
 */
package com.torviren.quavero.filters.datafilters;

import android.os.Parcel;
import android.os.Parcelable;

final class CombinedFilterCreator implements Parcelable.Creator<Filter> {
    @Override
    public Filter createFromParcel(Parcel source) {
        return new CombinedFilter(source);
    }

    @Override
    public Filter[] newArray(int size) {
        return new CombinedFilter[size];
    }
}
