/*
 * Parcelable creator for DataRange. The untyped interface methods forward to typed helpers, which
 * rebuild an instance through DataRange's Parcel constructor or allocate an array of nulls of the
 * requested size.
 */
package com.torviren.quavero;

import android.os.Parcel;
import android.os.Parcelable;

final class DataRangeCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return fromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newDataRangeArray(size);
    }

    public DataRange fromParcel(Parcel source) {
        return new DataRange(source);
    }

    public DataRange[] newDataRangeArray(int size) {
        return new DataRange[size];
    }
}
