/*
 * Sends each analytics call to the Google Analytics wrapper, the Facebook app-events wrapper, or
 * both. logEvent sends a screen view to Google and an event to Facebook. logEventWithParams
 * reaches Google alone. logEventWithCategory builds a Google event hit with value 1 and passes the
 * same category and action to Facebook.
 */
package com.torviren.quavero.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

public abstract class AnalyticsTracker {

    public static void logEvent(Context context, String eventName) {
        GoogleTracker.sendScreenView(context, eventName);
        FacebookLogger.logEvent(context, eventName);
    }
    public static void logEventWithParams(Context context, String eventName, Map<String, String> params){
    	GoogleTracker.setScreenWithParams(context, eventName, params);
    }
    public static void logEventWithCategory(Context context, String eventName, String category, String action)
    {
    	GoogleTracker.setScreenWithParams(context, eventName, new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(1L).build());
    	FacebookLogger.logEventWithCategory(context, eventName, category,action);
    }

}
