/*
 * Delivers a column click for a UserDetailGraph. It plays long-press haptic feedback even when the
 * global setting would suppress it, passes the item to the column listener if one is set, then
 * clears the graph's pending highlight flag.
 */
package com.torviren.quavero.widget;

import android.view.HapticFeedbackConstants;

class GraphItemClickRunnable implements Runnable {
    final UserDetailGraph graph;
    final GraphItem item;

    GraphItemClickRunnable(final UserDetailGraph graph, final GraphItem item) {
        this.graph = graph;
        this.item = item;
    }

    @Override
    public void run() {
        this.graph.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        if (this.graph.columnClickListener != null) {
            this.graph.columnClickListener.onItemSelected(item);
        }
        // The flag is cleared whether or not a listener was set.
        this.graph.highlightPending = false;
    }
}
