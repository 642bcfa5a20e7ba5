// Stand-in for Facebook's Android SDK, an analytics service that can't be reached here: a plain
// no-op that lets the app's code run.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
