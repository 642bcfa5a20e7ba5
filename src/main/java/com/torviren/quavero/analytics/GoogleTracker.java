/*
 * Sends Google Analytics hits through one Tracker, built on first use from the R.xml.tracker
 * configuration and kept in a static field. Both senders set the tracker's screen name before
 * sending. Because the tracker is shared, that name stays set on it for later hits.
 */
package com.torviren.quavero.analytics;

import android.content.Context;

import com.torviren.quavero.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public abstract class GoogleTracker {
    private static Tracker tracker;

    private static Tracker getTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // The context of the first call builds the tracker; later calls reuse it, whatever
            // context they pass.
            tracker = analytics.newTracker(R.xml.tracker);
        }
        return tracker;
    }

    public static void sendScreenView(Context context, String screenName) {
        Tracker tracker = getTracker(context);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    /**
     * params is passed on as given; unlike sendScreenView, no ScreenViewBuilder is built here.
     */
    public static void setScreenWithParams(Context context, String screenName,Map<String,String> params){
    	Tracker tracker = getTracker(context);
        // The screen name is set before the map is sent.
        tracker.setScreenName(screenName);
        tracker.send(params);
    }
}
