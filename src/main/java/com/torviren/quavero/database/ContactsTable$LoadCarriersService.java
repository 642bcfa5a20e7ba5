package com.torviren.quavero.database;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.torviren.quavero.util.WakeLocks;

public class ContactsTable$LoadCarriersService extends IntentService {
    static void start(Context ctx) {
        // Taken before startService so the device can't sleep before onHandleIntent runs, which
        // releases one count.
        acquireWakeLock(ctx);
        ctx.startService(new Intent(ctx, ContactsTable$LoadCarriersService.class));
    }

    private UsageDatabase databaseHelper;
    private static PowerManager.WakeLock wakeLock;

    private static void acquireWakeLock(Context ctx) {
        if (wakeLock == null) {
            wakeLock = WakeLocks.newWakeLock(ctx, "LoadCarriersService");
            // Reference counted: each start adds a count, each handled intent removes one.
            wakeLock.setReferenceCounted(true);
        }
        wakeLock.acquire();
    }

    private static void releaseWakeLock() {
        PowerManager.WakeLock wakeLock = ContactsTable$LoadCarriersService.wakeLock;
        // Releasing an unheld wake lock throws, so a lock already released is skipped.
        if (!wakeLock.isHeld()) {
            return;
        }
        wakeLock.release();
    }

    public ContactsTable$LoadCarriersService() {
        super("LoadCarriersService");
        // Intents are redelivered if the process dies mid-work.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.databaseHelper = UsageDatabase.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Flag 1 is START_FLAG_REDELIVERY. The restarted process has lost the static wake lock, so
        // the redelivered intent takes one.
        if ((flags & 1) == 1) {
            acquireWakeLock(this);
        } else if (wakeLock == null || !wakeLock.isHeld()) {
            ((AlarmManager) getSystemService("alarm")).cancel(PendingIntent.getService(this, 0, new Intent(this, ContactsTable$LoadCarriersService.class), 0));
            acquireWakeLock(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // holdingLock is true, so the lookup runs on this thread and only this method releases
            // lock. The receiver is off during the lookup; a network failure turns it back on.
            this.databaseHelper.contactsTable.lock.lock();
            try {
                ContactsTable$ConnectivityChangeReceiver.setEnabled(this, false);
                this.databaseHelper.contactsTable.loadCarriers(this.databaseHelper.getRawWritableDatabase(), false, true, null);
            } finally {
                this.databaseHelper.contactsTable.lock.unlock();
            }
        } finally {
            releaseWakeLock();
        }
    }
}
