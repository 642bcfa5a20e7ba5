/*
 * When run, opens the intro screen through IntentLauncher only if QuaveroApplication reports the
 * app in the foreground. A run that comes after the app has gone to the background does nothing.
 */
package com.torviren.quavero;

import com.torviren.quavero.util.IntentLauncher;

class SummaryStartupTask implements Runnable {
    final SummaryActivity activity;

    SummaryStartupTask(SummaryActivity activity) {
        this.activity = activity;
    }

    public void run() {
        if (QuaveroApplication.isInForeground()) {
            IntentLauncher.openIntro(activity);
        }
    }
}
