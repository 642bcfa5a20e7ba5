// Stand-in for Google Play services analytics (GoogleAnalytics), an analytics service: a plain
// stand-in that lets the app's code run; nothing is sent. The registry serves it
// (com.google.android.gms:play-services-analytics), but it needs Play services' own classes, which
// the stand-ins of com.google.android.gms.common replace here, and the Play services app.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public Logger getLogger() {
        return new Logger();
    }
}
