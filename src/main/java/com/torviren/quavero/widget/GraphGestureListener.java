/*
 * Maps gestures on a UserDetailGraph to column selection at the touch point. A press being shown
 * selects with false, while a single tap or a double tap selects with true.
 */
package com.torviren.quavero.widget;

import android.view.MotionEvent;

/**
 * Selects the graph column under the touch position
 */
class GraphGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
    final UserDetailGraph graph;

    GraphGestureListener(UserDetailGraph graph) {
        this.graph = graph;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for the down event lets the detector go on to report presses and taps for
        // the same gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        super.onShowPress(e);
        this.graph.selectColumnAt(false, e.getX(), e.getY());
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        this.graph.selectColumnAt(true, e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        this.graph.selectColumnAt(true, e.getX(), e.getY());
        return true;
    }
}
