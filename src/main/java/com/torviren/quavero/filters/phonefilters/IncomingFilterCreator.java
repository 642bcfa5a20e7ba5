/*
 * Turns parcels back into IncomingFilter objects through the stateless parcel constructor, and
 * makes arrays whose runtime type holds only IncomingFilter.
 */
package com.torviren.quavero.filters.phonefilters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates a {@link IncomingFilter} associated with saved state.
 */
final class IncomingFilterCreator implements Parcelable.Creator<Filter> {
    @Override
    public Filter createFromParcel(Parcel in) {
        return new IncomingFilter(in);
    }

    @Override
    public Filter[] newArray(int size) {
        return new IncomingFilter[size];
    }
}
