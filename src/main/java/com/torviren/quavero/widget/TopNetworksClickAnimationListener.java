package com.torviren.quavero.widget;

/**
 * Forwards the click to the circle once the tap set ends or is cancelled.
 */
class TopNetworksClickAnimationListener extends com.d.a.c_2 {
    final TopNetworksGestureListener gestureListener;

    TopNetworksClickAnimationListener(TopNetworksGestureListener gestureListener1) {
        gestureListener = gestureListener1;
    }

    @Override
    public void onAnimationEnd(com.d.a.a_2 animation) {
        if (this.gestureListener.circle.clickListener != null) {
            this.gestureListener.circle.clickListener.onClick(this.gestureListener.circle);
        }
    }

    @Override
    public void onAnimationCancel(com.d.a.a_2 animation) {
        // Cancelling still delivers the click, so an interrupted animation does not drop the tap.
        if (this.gestureListener.circle.clickListener != null) {
            this.gestureListener.circle.clickListener.onClick(this.gestureListener.circle);
        }
    }
}
