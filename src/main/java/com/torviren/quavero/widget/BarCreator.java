/*
 * Rebuilds DoubleBarChart.Bar objects from a Parcel through the Bar(Parcel) constructor and
 * allocates Bar arrays. Both interface methods just forward to public helpers with the same
 * effect.
 */
package com.torviren.quavero.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class BarCreator implements Parcelable.Creator<DoubleBarChart.Bar> {
    @Override
    public DoubleBarChart.Bar createFromParcel(Parcel p) {
        return newBar(p);
    }

    public DoubleBarChart.Bar newBar(Parcel p) {
        return new DoubleBarChart.Bar(p);
    }

    @Override
    public DoubleBarChart.Bar[] newArray(int size) {
        return newBarArray(size);
    }

    public DoubleBarChart.Bar[] newBarArray(int size) {
        return new DoubleBarChart.Bar[size];
    }

}
