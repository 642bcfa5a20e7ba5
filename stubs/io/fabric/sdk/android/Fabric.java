// Stand-in for Fabric, which starts the Crashlytics crash-reporting service: a plain no-op.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}
