/*
 * Parcelable creator for DoubleBarChart.Bar.Section. createFromParcel builds a Section through its
 * Parcel constructor, and newArray returns an array of the requested size, both by way of public
 * helpers.
 */
package com.torviren.quavero.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class SectionCreator implements Parcelable.Creator<DoubleBarChart.Bar.Section> {

    @Override
    public DoubleBarChart.Bar.Section createFromParcel(Parcel source) {
        return newSection(source);
    }

    public DoubleBarChart.Bar.Section newSection(Parcel source) {
        return new DoubleBarChart.Bar.Section(source);
    }

    @Override
    public DoubleBarChart.Bar.Section[] newArray(int size) {
        return newSectionArray(size);
    }

    public DoubleBarChart.Bar.Section[] newSectionArray(int size) {
        return new DoubleBarChart.Bar.Section[size];
    }

}
