// Stand-in for the Google Drive Android API (Play services, not served here): tells that a commit
// asked to notify has been written to the local Drive folder.
package com.google.android.gms.drive.events;

public final class CompletionEvent {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;
    public static final String EXTRA_STATUS = "com.google.android.gms.drive.events.STATUS";

    private final int status;

    public CompletionEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
