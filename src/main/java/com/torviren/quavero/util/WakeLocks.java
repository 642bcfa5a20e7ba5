package com.torviren.quavero.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLocks {

    /**
     * A partial wake lock: the CPU keeps running, the screen may turn off.
     */
    public static PowerManager.WakeLock newWakeLock(Context context, String tag) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }
}
