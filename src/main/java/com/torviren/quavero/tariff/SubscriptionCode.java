/*
 * Holds the subscribe and unsubscribe code and text pairs for a tariff, plus their types, with
 * Gson reading only the fields marked for exposure. Instances pass between Android components as
 * Parcelables and duplicate through the copy constructor that deepCopy calls. The "-1" checks at
 * the end decide whether an unsubscribe route exists.
 */
package com.torviren.quavero.tariff;

import android.os.Parcel;
import android.os.Parcelable;

import com.torviren.quavero.util.DeepCopyable;
import com.google.gson.annotations.Expose;

public class SubscriptionCode extends DeepCopyable implements Parcelable {
    // Fields
    @Expose
    private String subCode;
    @Expose
    private String subText;
    @Expose
    private String unSubCode;
    @Expose
    private String unSubText;

    @Expose
    private String subType;
    @Expose
    private String unSubType;

    public String getSubCode() {
        return subCode;
    }

    public String getSubText() {
        return subText;
    }

    public String getSubType() {
        return subType;
    }

    public String getUnSubCode() {
        return unSubCode;
    }

    public String getUnSubText() {
        return unSubText;
    }

    public String getUnSubType() {
        return unSubType;
    }

    // Constructors
    public SubscriptionCode(SubscriptionCode src) {
        // Copying the references gives an independent copy because strings are immutable; src must
        // be non-null.
        this.subCode = src.getSubCode();
        this.subText = src.getSubText();
        this.unSubText = src.getUnSubText();
        this.unSubCode = src.getUnSubCode();
        this.subType = src.getSubType();
        this.unSubType = src.getUnSubType();
    }

    public static final Creator<SubscriptionCode> CREATOR = new Creator<SubscriptionCode>() {
        @Override
        public SubscriptionCode createFromParcel(Parcel in) {
            return new SubscriptionCode(in);
        }

        @Override
        public SubscriptionCode[] newArray(int size) {
            return new SubscriptionCode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel has no field names, so this write order must match the read order in the Parcel
        // constructor exactly. Otherwise values land in the wrong fields.
        dest.writeString(this.subCode);
        dest.writeString(this.subText);
        dest.writeString(this.unSubCode);
        dest.writeString(this.unSubText);

        dest.writeString(this.subType);
        dest.writeString(this.unSubType);
    }

    protected SubscriptionCode(Parcel in) {
        // Reads the six strings in the same order writeToParcel writes them.
        this.subCode = in.readString();
        this.subText = in.readString();
        this.unSubCode = in.readString();
        this.unSubText = in.readString();

        this.subType = in.readString();
        this.unSubType = in.readString();
    }

    @Override
    public DeepCopyable deepCopy() {
        return new SubscriptionCode(this);
    }

    @Override
    public String toString() {
        return "SubscriptionCode{" +
                "subCode='" + subCode + '\'' +
                ", subText='" + subText + '\'' +
                ", unSubText='" + unSubText + '\'' +
                ", subType='" + subType + '\'' +
                ", unSubType='" + unSubType + '\'' +
                ", unSubCode='" + unSubCode + '\'' +
                "} " + super.toString();
    }

    /**
     *  checks if unsubscription text is valid or not
     * @return boolean - true if the unsubscription text is valid
     */
    public boolean isValidUnSubText() {
        // "-1" marks the text as unusable. unSubText must be non-null, or this call throws
        // NullPointerException.
        return !unSubText.equalsIgnoreCase("-1");
    }

    public boolean isValidUnSubCode() {
        return !unSubCode.equalsIgnoreCase("-1");
    }

    public boolean canUnSubscribe(){
        // Short-circuits, so a valid code skips the text check. For example, code "-1" with text
        // "STOP" gives false || true, which is true. unSubCode must always be non-null.
        return isValidUnSubCode() || isValidUnSubText();

    }
}
