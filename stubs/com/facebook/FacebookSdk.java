// Stand-in for Facebook's Android SDK, an analytics service: a plain no-op that lets the app's code
// run. The registry serves it (com.facebook.android:facebook-core), but it needs the app's own
// Facebook app id in the manifest, which the project doesn't hold (without it sdkInitialize
// throws), and it sends to Facebook's servers.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
