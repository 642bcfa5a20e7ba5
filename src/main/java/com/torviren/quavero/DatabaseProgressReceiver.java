/*
 * Receives the loading service's progress broadcasts and drives the splash screen from the integer
 * "progress" extra.
 */
package com.torviren.quavero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DatabaseProgressReceiver extends BroadcastReceiver {
    final Splash splash;

    DatabaseProgressReceiver(Splash splash) {
        this.splash = splash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Splash.DatabaseLoadingService.progressUpdateAction)) {
            int progress = intent.getIntExtra("progress", 0);
            // A value of 100 or more means loading is finished, 0 to 99 updates the progress, and
            // a negative value such as the -1 sent on failure shows the error. A missing extra
            // reads as 0.
            if (progress >= 100)
                splash.onLoadingComplete();
            else if (progress >= 0)
                splash.updateProgress(progress);
            else
                splash.showLoadingError();
        }
    }
}
