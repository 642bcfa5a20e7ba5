// Stand-in for Google Play services location (LocationRequest).
package com.google.android.gms.location;

/**
 * Keeps only a priority, which defaults to balanced power accuracy as in Play services.
 */
public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
