/*
 * Rebuilds UploadedFilter objects from a Parcel for Android; since no state is written, the source
 * parcel is never read.
 */
package com.torviren.quavero.filters.datafilters;

import android.os.Parcel;
import android.os.Parcelable;

final class UploadedFilterCreator implements Parcelable.Creator<Filter> {
    @Override
    public Filter createFromParcel(Parcel source) {
        return new UploadedFilter(source);
    }

    @Override
    public Filter[] newArray(int size) {
        return new UploadedFilter[size];
    }
}
