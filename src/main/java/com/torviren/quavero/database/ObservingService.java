package com.torviren.quavero.database;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;

/**
 * Keeps the calls and SMS tables up to date while the app's process lives: every change of the
 * phone's call log or messages starts ObservingPopulationService for that table.
 */
public class ObservingService extends Service {

    private ContentObserver smsObserver;
    private ContentObserver callsObserver;

    public static void start(Context context) {
        context.startService(new Intent(context, ObservingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Handler handler = new Handler();
        smsObserver = new ServiceContentObserver(this, handler);
        callsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                ObservingPopulationService.startObserving(ObservingService.this, CallLog.Calls.CONTENT_URI);
            }
        };
        getContentResolver().registerContentObserver(SmsTable.CONTENT_URI, true, smsObserver);
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callsObserver);
        // Rows added while the app was not running
        ObservingPopulationService.startObserving(this, SmsTable.CONTENT_URI);
        ObservingPopulationService.startObserving(this, CallLog.Calls.CONTENT_URI);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(smsObserver);
        getContentResolver().unregisterContentObserver(callsObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
