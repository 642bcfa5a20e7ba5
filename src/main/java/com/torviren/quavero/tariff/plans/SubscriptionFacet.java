/*
 * Holds the descriptive fields of one subscription offer (name, carrier, charge, detail rows, type
 * codes and parent package names) as public mutable fields, so it can be passed between Android
 * components as a Parcelable. The public constructor sets every field directly. writeToParcel and
 * the protected Parcel constructor are a matched pair that must handle the fields in exactly the
 * same order. SubscriptionFacetCreator calls that constructor when a parcel is unpacked.
 */
package com.torviren.quavero.tariff.plans;

import android.os.Parcel;
import android.os.Parcelable;

import com.torviren.quavero.tariff.SubscriptionCode;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter.Model.TariffDetailItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubscriptionFacet implements Parcelable {
    public static final Parcelable.Creator<SubscriptionFacet> CREATOR = new SubscriptionFacetCreator();

    /**
     * Starts as an empty list so the Parcel constructor has a list for readStringList to fill. The
     * public constructor replaces it with whatever list it is given, null included.
     */
    public List<String> parentPackages = new ArrayList<>();

    public String offerName;

    public String carrier;

    public float subscriptionCharges;

    public String type;

    public SubscriptionCode subscriptionCode;

    public String packageType;

    public TariffDetailItem[] tariffDetailItems;

    public SubscriptionFacet(
            String offerName,
            String carrier,
            float subscriptionCharges,
            TariffDetailItem[] tariffDetailItems,
            String type,
            String packageType,
            SubscriptionCode subscriptionCode,
            List<String> parentPackages) {
        this.offerName = offerName;
        this.carrier = carrier;
        this.subscriptionCharges = subscriptionCharges;
        this.tariffDetailItems = tariffDetailItems;
        this.type = type;
        this.packageType = packageType;
        this.subscriptionCode = subscriptionCode;
        this.parentPackages = parentPackages;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are flattened into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel layout: offer name, carrier, charge, detail items, type,
        // package type, code, then parent packages. Any change here must be mirrored in the Parcel
        // constructor, or later fields are read from the wrong bytes.
        out.writeString(this.offerName);
        out.writeString(this.carrier);
        out.writeFloat(this.subscriptionCharges);
        out.writeTypedArray(this.tariffDetailItems, 0);
        out.writeString(this.type);
        out.writeString(this.packageType);
        out.writeValue(this.subscriptionCode);
        out.writeStringList(this.parentPackages);
    }

    protected SubscriptionFacet(Parcel in) {
        this.offerName = in.readString();
        this.carrier = in.readString();
        this.subscriptionCharges = in.readFloat();
        // The detail items are rebuilt through TariffDetailItem.CREATOR, matching the
        // writeTypedArray call on the writing side.
        this.tariffDetailItems = in.createTypedArray(TariffDetailItem.CREATOR);
        this.type = in.readString();
        this.packageType = in.readString();
        // readValue is given SubscriptionCode's class loader so it can rebuild the object, and the
        // result is then cast back to SubscriptionCode.
        this.subscriptionCode = (SubscriptionCode) in.readValue(SubscriptionCode.class.getClassLoader());
        in.readStringList(this.parentPackages);
    }



    @Override
    public String toString() {
        return "SubscriptionFacet{" +
                "offerName='" + offerName + '\'' +
                ", carrier='" + carrier + '\'' +
                ", subscriptionCharges=" + subscriptionCharges +
                ", tariffDetailItems=" + Arrays.toString(tariffDetailItems) +
                ", type='" + type + '\'' +
                ", packageType='" + packageType + '\'' +
                ", subscriptionCode=" + subscriptionCode +
                ", parentPackages=" + parentPackages +
                '}';
    }
}
