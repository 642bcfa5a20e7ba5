/*
 * Recreates TalkativeContacts from a parcel by returning its shared getInstance() object without
 * reading any parcel data, and allocates typed arrays for newArray.
 */
package com.torviren.quavero.phone.contacttype;

import android.os.Parcel;
import android.os.Parcelable;

final class TalkativeContactsCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		return readFromParcel(in);
	}

	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}

	public TalkativeContacts readFromParcel(Parcel in) {
		return TalkativeContacts.getInstance();
	}

	public TalkativeContacts[] createArray(int size) {
		return new TalkativeContacts[size];
	}
}
