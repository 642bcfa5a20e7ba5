/*
 * Holds one offer's name and status, read by Gson from the title and status keys, and tells
 * whether it waits for activation, for deactivation or is active. Its identity is the name alone:
 * equals, hashCode and compareTo look only at it, so two records of one offer in different states
 * count as the same.
 */
package com.torviren.quavero.tariff.subscription;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

//implemented Serializable because this object needs to be passed to a Service along the intent.
public class SubscribedOfferDetail implements Serializable, Comparable {

    /**
     * States are matched exactly and case-sensitively against these strings.
     */
    public static final String STATE_WAITING_FOR_ACTIVATION = "waitingforactivation";
    public static final String STATE_WAITING_FOR_DEACTIVATION = "waitingfordeactivation";
    public static final String STATE_ACTIVE = "active";

    @SerializedName("title")
    private String offerName;
    @SerializedName("status")
    private String offerState;

    public SubscribedOfferDetail(String name, String state) {
        this.offerName = name;
        this.offerState = state;

    }

    public String getName() {
        return offerName;
    }

    public void setName(String name) {
        this.offerName = name;
    }

    public String getState() {
        return offerState;
    }

    public void setState(String state) {
        this.offerState = state;
    }

    /**
     * The state must not be null here or in the two checks below, or equals throws.
     */
    public boolean isWaitingForActivation() {
        return offerState.equals(STATE_WAITING_FOR_ACTIVATION);
    }

    public boolean isWaitingForDeactivation() {
        return offerState.equals(STATE_WAITING_FOR_DEACTIVATION);
    }

    public boolean isActive() {
        return offerState.equals(STATE_ACTIVE);
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            SubscribedOfferDetail that = (SubscribedOfferDetail) o;
            // Only the name is compared and must not be null; the state is ignored.
            result = offerName.equals(that.offerName) ? true : false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return offerName.hashCode() * 31;
    }

    @Override
    public int compareTo(Object o) {
        // Returns 0 exactly when equals does. Any other pair gives 1, so a sorted set keeps the
        // order in which offers were added.
        return equals(o) ? 0 : 1;
    }
}
