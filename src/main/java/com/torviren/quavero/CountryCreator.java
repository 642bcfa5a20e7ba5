/*
 * Rebuilds Country objects from a Parcel through Country's Parcel constructor, and allocates
 * typed, null-filled arrays for them.
 */
package com.torviren.quavero;

import android.os.Parcel;
import android.os.Parcelable;

import com.torviren.quavero.CountryChooser.CountryChooserFragment.Country;

final class CountryCreator implements Parcelable.Creator<Country> {
    public Country createFromParcel(Parcel in) {
        return new Country(in);
    }

    public Country[] newArray(int size) {
        return new Country[size];
    }

}
