// Stand-in for Facebook's AppEventsLogger, an analytics service: a plain no-op that lets the app's
// code run. Served as com.facebook.android:facebook-core, which is not used: see FacebookSdk.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }

    public void logEvent(String eventName, double valueToSum) {
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
    }
}
