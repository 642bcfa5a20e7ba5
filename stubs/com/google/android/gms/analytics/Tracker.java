// Stand-in for Google Play services analytics (Tracker; served, not used: see GoogleAnalytics): a
// plain stand-in; hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
