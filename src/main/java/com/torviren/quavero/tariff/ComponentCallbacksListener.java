package com.torviren.quavero.tariff;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.torviren.quavero.QuaveroApplication;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ComponentCallbacksListener implements ComponentCallbacks {
    private static ComponentCallbacksListener instance = null;

    /**
     * Only one listener exists at a time. Below API 14 it is registered on the application object,
     * otherwise on the given context.
     */
    static void register(Context context) {
        if (instance == null) {
            instance = Build.VERSION.SDK_INT < 14 ? new ComponentCallbacksListener(context) : new ComponentCallbacks2Listener(context);

            if (Build.VERSION.SDK_INT < 14) {
                instance = new ComponentCallbacksListener(context);
                ((QuaveroApplication) context.getApplicationContext())
                        .registerComponentCallbacks(instance);
            } else {
                instance = new ComponentCallbacks2Listener(context);
                context.registerComponentCallbacks(instance);
            }
        }
    }

    /**
     * Does nothing when not registered. Clearing the instance lets register run again.
     */
    static void unregister(Context context) {
        if (instance != null) {
            ((QuaveroApplication) context.getApplicationContext())
                    .unregisterComponentCallbacks(instance);
            instance = null;
        }
    }

    /**
     * Holds the application context, so the listener keeps no activity alive.
     */
    protected final Context context;

    ComponentCallbacksListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        // Low memory gets the same full shutdown or cache clear as severe trim levels.
        TariffData.shutdownOrClearCaches(context);
    }
}
