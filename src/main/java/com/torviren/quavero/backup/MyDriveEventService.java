/*
 * Receives Drive completion events and passes each status on as a local broadcast with action
 * "drive-completion-event" and extra "status", which SyncReceiver handles while the fragment has
 * it registered.
 */
package com.torviren.quavero.backup;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;

public class MyDriveEventService extends DriveEventService {

    @Override
    public void onCompletion(CompletionEvent event) {
        Log.d("MyDriveEventService", "event recieved ");
        Intent intent = new Intent("drive-completion-event");
        intent.putExtra("status", event.getStatus());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
