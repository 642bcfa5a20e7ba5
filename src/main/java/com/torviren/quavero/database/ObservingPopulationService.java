package com.torviren.quavero.database;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import com.torviren.quavero.util.WakeLocks;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies new provider rows into the table of a content URI, on its own thread. Each start holds a
 * count of the wake lock until its ObserverHandler message has run.
 */
public class ObservingPopulationService extends Service {

    private static final String ACTION_OBSERVE = "com.torviren.quavero.action.OBSERVE";
    private static final String ACTION_UPDATE_LOCATIONS = "com.torviren.quavero.action.UPDATE_LOCATIONS";

    private static PowerManager.WakeLock wakeLock;

    Looper looper;
    private final Map<Uri, ObserverHandler> handlers = new HashMap<Uri, ObserverHandler>();

    /**
     * Refreshes the table of uri now and keeps it refreshed on every change for 15 seconds.
     */
    public static void startObserving(Context context, Uri uri) {
        start(context, uri, ACTION_OBSERVE);
    }

    /**
     * Fills in the location of the table's rows that have none yet.
     */
    static void updateLocations(Context context, Uri uri) {
        start(context, uri, ACTION_UPDATE_LOCATIONS);
    }

    private static void start(Context context, Uri uri, String action) {
        acquireWakeLock(context);
        context.startService(new Intent(action, uri, context, ObservingPopulationService.class));
    }

    private static synchronized void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            wakeLock = WakeLocks.newWakeLock(context.getApplicationContext(), "ObservingPopulationService");
            wakeLock.setReferenceCounted(true);
        }
        wakeLock.acquire();
    }

    static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("ObservingPopulationService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || UsageDatabase.getInstance(this).getTable(uri) == null) {
            if (intent != null && (flags & START_FLAG_REDELIVERY) == 0) {
                releaseWakeLock();
            }
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A redelivered intent comes to a new process, which holds no count for it.
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            acquireWakeLock(this);
        }
        ObserverHandler handler = handlers.get(uri);
        if (handler == null) {
            handler = new ObserverHandler(this, uri);
            handlers.put(uri, handler);
        }
        if (ACTION_UPDATE_LOCATIONS.equals(intent.getAction())) {
            handler.scheduleStop(startId);
        } else {
            handler.scheduleUpdate(startId, true);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        looper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
