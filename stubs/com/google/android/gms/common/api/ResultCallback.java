// Stand-in for Google Play services (needs the Play services app, not served here): receives a
// PendingResult on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
