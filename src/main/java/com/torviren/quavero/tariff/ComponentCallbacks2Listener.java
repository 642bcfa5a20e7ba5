package com.torviren.quavero.tariff;

import android.content.ComponentCallbacks2;
import android.content.Context;

/**
 * API 14+ variant that also reacts to trim-memory levels.
 */
class ComponentCallbacks2Listener extends ComponentCallbacksListener implements ComponentCallbacks2 {
    ComponentCallbacks2Listener(Context context) {
        super(context);
    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            // Moderate pressure or hidden UI only drops the detail caches. Every other level shuts
            // down or clears all caches.
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_UI_HIDDEN:
                TariffData.clearDetailsHoldingCaches();
                break;
            default:
                TariffData.shutdownOrClearCaches(context);
                break;
        }
    }
}
