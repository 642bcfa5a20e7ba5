/*
 * Supplies SubscriptionFacet.CREATOR: it rebuilds facets through the protected Parcel constructor
 * and allocates facet arrays of the requested size.
 */
package com.torviren.quavero.tariff.plans;

import android.os.Parcel;
import android.os.Parcelable;

final class SubscriptionFacetCreator implements Parcelable.Creator<SubscriptionFacet> {
    @Override
    public SubscriptionFacet createFromParcel(Parcel source) {
        return new SubscriptionFacet(source);
    }

    @Override
    public SubscriptionFacet[] newArray(int size) {
        return new SubscriptionFacet[size];
    }
}
