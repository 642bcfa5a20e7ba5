/*
 * Rebuilds SharingUtils.Shareable through its parcel constructor, which reads title, text, uri and
 * bitmap in the order writeToParcel writes them, and allocates typed arrays.
 */
package com.torviren.quavero.share;

import android.os.Parcel;
import android.os.Parcelable;

final class ShareableCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		return readFromParcel(in);
	}

	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}

	public SharingUtils.Shareable readFromParcel(Parcel in) {
		return new SharingUtils.Shareable(in);
	}

	public SharingUtils.Shareable[] createArray(int size) {
		return new SharingUtils.Shareable[size];
	}
}
