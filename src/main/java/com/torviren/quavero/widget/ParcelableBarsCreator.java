/*
 * Parcelable creator for DoubleBarChart.ParcelableBars. createFromParcel rebuilds an instance
 * through its Parcel constructor, and newArray allocates an array of the requested size. Each
 * forwards to a public helper.
 */
package com.torviren.quavero.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableBarsCreator implements
        Parcelable.Creator<DoubleBarChart.ParcelableBars> {
    public DoubleBarChart.ParcelableBars createFromParcel(Parcel p) {
        return newParcelableBars(p);
    }

    public DoubleBarChart.ParcelableBars newParcelableBars(Parcel p) {
        return new DoubleBarChart.ParcelableBars(p);
    }

    public DoubleBarChart.ParcelableBars[] newArray(int size) {
        return newParcelableBarsArray(size);
    }

    public DoubleBarChart.ParcelableBars[] newParcelableBarsArray(int size) {
        return new DoubleBarChart.ParcelableBars[size];
    }
}
