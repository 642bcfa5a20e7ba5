/*
 * Runnable that calls positionCard on the given graph selection activity each time it is run.
 */
package com.torviren.quavero;

class GraphRefreshRunnable implements Runnable {
    final DoubleGraphSelectionActivity activity;

    GraphRefreshRunnable(DoubleGraphSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.positionCard();
    }
}
