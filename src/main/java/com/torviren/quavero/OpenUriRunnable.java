/*
 * A Runnable holding an activity and a URI, so opening feedback can be posted and run later. When
 * run, it passes both to IntentLauncher.openFeedback.
 */
package com.torviren.quavero;

import android.net.Uri;

import com.torviren.quavero.util.IntentLauncher;

class OpenUriRunnable implements Runnable {
    final SummaryActivity activity;
    final Uri uri;

    OpenUriRunnable(SummaryActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    public void run() {
        IntentLauncher.openFeedback(activity, uri);
    }
}
