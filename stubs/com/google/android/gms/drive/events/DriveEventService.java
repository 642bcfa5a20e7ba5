// Stand-in for the Google Drive Android API (Play services, not served here): the app's service
// that the Drive stand-in starts with a completion event after a commit.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DriveEventService extends Service {
    public static final String ACTION_HANDLE_EVENT = "com.google.android.gms.drive.events.HANDLE_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_HANDLE_EVENT.equals(intent.getAction())) {
            onCompletion(new CompletionEvent(intent.getIntExtra(CompletionEvent.EXTRA_STATUS,
                    CompletionEvent.STATUS_FAILURE)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCompletion(CompletionEvent event) {
    }
}
