/*
 * Turns database-loading progress callbacks into whole-percent broadcasts sent through the splash
 * loading service. A failure is reported as -1.
 */
package com.torviren.quavero;

import android.util.Log;

import com.torviren.quavero.database.RangeListener;

class DatabaseLoadingListener implements RangeListener {
    final Splash.DatabaseLoadingService service;

    DatabaseLoadingListener(Splash.DatabaseLoadingService service) {
        this.service = service;
    }

    @Override
    public void onProgress(int index, int total) {
        Log.d(">>", index + ":" + total);
        // Float division, then truncation: index 3 of total 8 gives 37. Values of 100 or more are
        // never sent from here, so this listener never signals completion itself.
        int progress = (int) ((((float) index / total)) * 100);
        if (progress < 100) service.broadcastProgress(progress);
    }

    @Override
    public void onItemProcessed(int index, int total) {

    }

    @Override
    public void onFailure(int index, int total) {
        service.broadcastProgress(-1);
    }
}
