/*
 * Rebuilds UserDetailGraph.MetaData from a Parcel through its Parcel constructor and allocates
 * typed arrays of it; the untyped Creator methods forward to the typed ones.
 */
package com.torviren.quavero.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for UserDetailGraph.MetaData
 */
final class MetaDataCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return readMetaData(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newMetaDataArray(size);
    }

    public UserDetailGraph.MetaData readMetaData(Parcel parcel) {
        return new UserDetailGraph.MetaData(parcel);
    }

    public UserDetailGraph.MetaData[] newMetaDataArray(int size) {
        return new UserDetailGraph.MetaData[size];
    }

}
