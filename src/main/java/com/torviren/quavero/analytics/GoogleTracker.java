package com.torviren.quavero.analytics;

import android.content.Context;

import com.torviren.quavero.R;
import com.google.android.gms.analytics.l;
import com.google.android.gms.analytics.p;
import com.google.android.gms.analytics.w;

import java.util.Map;

public abstract class GoogleTracker {
    private static w tracker;

    /**
     * Built from R.xml.tracker on the first call and cached; the context is only read then.
     */
    private static w getTracker(Context context) {
        if (tracker == null) {
            l analytics = l.a(context);
            tracker = analytics.a(R.xml.tracker);
        }
        return tracker;
    }

    public static void sendScreenView(Context context, String screenName) {
        w tracker = getTracker(context);
        tracker.a(screenName);
        tracker.a(new p().a());
    }
    /**
     * params is passed on as given; unlike sendScreenView, no p object is built here.
     */
    public static void setScreenWithParams(Context context, String screenName,Map<String,String> params){
    	w tracker = getTracker(context);
        tracker.a(screenName);
        tracker.a(params);
    }
}
