package com.torviren.quavero.database;

/**
 * Bytes sent and received by one app, as stored in the preferences by AppUsageStore and
 * AppUsageSnapshot.
 */
class AppUsage {
    long txBytes;
    long rxBytes;
    int uid;
    String packageName;

    AppUsage(long txBytes, long rxBytes, int uid, String packageName) {
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
        this.uid = uid;
        this.packageName = packageName;
    }
}
