/*
 * When run, makes TabbedActivity the action bar spinner's item-selected listener again, then asks
 * the activity to select tabIndex in that spinner.
 */
package com.torviren.quavero;

class TabSelectRunnable implements Runnable {
    final TabbedActivity activity;
    final int tabIndex;

    TabSelectRunnable(TabbedActivity activity, int tabIndex) {
        this.activity = activity;
        this.tabIndex = tabIndex;
    }

    public void run() {
        activity.actionBarSpinner.setOnItemSelectedListener(activity);
        activity.setSpinnerSelection(activity.actionBarSpinner, tabIndex);
    }
}
