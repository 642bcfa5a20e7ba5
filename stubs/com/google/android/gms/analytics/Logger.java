// Stand-in for Google Play services analytics (Logger; served, not used: see GoogleAnalytics):
// writes to the Android log.
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {
    public void error(String message) {
        Log.e("GAv4", message);
    }

    public void error(Exception exception) {
        Log.e("GAv4", String.valueOf(exception), exception);
    }
}
