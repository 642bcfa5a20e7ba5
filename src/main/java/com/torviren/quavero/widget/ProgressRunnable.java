/*
 * Keeps a ProgressIndeterminateView redrawing by reposting itself on the view's handler every 100
 * ms until the view's detached flag is set.
 */
package com.torviren.quavero.widget;

/**
 * Redraws the view every 100 ms until it is detached
 */
class ProgressRunnable implements Runnable {
    final ProgressIndeterminateView indicatorView;

    ProgressRunnable(ProgressIndeterminateView indicatorView) {
        this.indicatorView = indicatorView;
    }

    @Override
    public void run() {
        indicatorView.invalidate();
        // Clearing every pending callback and message first leaves at most one copy of this loop
        // queued.
        indicatorView.handler.removeCallbacksAndMessages(null);

        if (!indicatorView.detached) {
            indicatorView.handler.postDelayed(this, 100);
        }
    }
}
