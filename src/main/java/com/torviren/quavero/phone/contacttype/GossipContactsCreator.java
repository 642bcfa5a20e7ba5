/*
 * Recreates GossipContacts from a parcel by returning its shared getInstance() object without
 * reading any parcel data, and allocates typed arrays for newArray.
 */
package com.torviren.quavero.phone.contacttype;

import android.os.Parcel;
import android.os.Parcelable;

final class GossipContactsCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel parcel) {
		return readFromParcel(parcel);
	}

	@Override
	public Object[] newArray(int i) {
		return createArray(i);
	}

	public GossipContacts readFromParcel(Parcel parcel) {
		return GossipContacts.getInstance();
	}

	public GossipContacts[] createArray(int i) {
		return new GossipContacts[i];
	}
}
