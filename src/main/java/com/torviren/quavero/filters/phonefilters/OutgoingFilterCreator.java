/*
 * Rebuilds an OutgoingFilter from a Parcel and allocates OutgoingFilter arrays, returning them
 * both as raw Parcelable.Creator results and through the Filter-typed helper methods.
 */
package com.torviren.quavero.filters.phonefilters;

import android.os.Parcel;
import android.os.Parcelable;

final class OutgoingFilterCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel  in) {
        return createFilter(in);
    }

    @Override
    public Object[] newArray(int size)
    {
        return createArray(size);
    }

    public Filter createFilter(Parcel in)
    {
        return new OutgoingFilter(in);
    }

    public Filter[] createArray(int size)
    {
        return new OutgoingFilter[size];
    }
}
