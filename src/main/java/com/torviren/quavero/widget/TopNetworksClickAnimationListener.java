package com.torviren.quavero.widget;

import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.Animator;
/**
 * Forwards the click to the circle once the tap set ends or is cancelled.
 */
class TopNetworksClickAnimationListener extends AnimatorListenerAdapter {
    final TopNetworksGestureListener gestureListener;
    private boolean cancelled;

    TopNetworksClickAnimationListener(TopNetworksGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled && this.gestureListener.circle.clickListener != null) {
            this.gestureListener.circle.clickListener.onClick(this.gestureListener.circle);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Cancelling still delivers the click, so an interrupted animation does not drop the tap.
        // The end callback that follows a cancel then skips it, so the click runs once.
        cancelled = true;
        if (this.gestureListener.circle.clickListener != null) {
            this.gestureListener.circle.clickListener.onClick(this.gestureListener.circle);
        }
    }
}
