package com.torviren.quavero.widget;

import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.Animator;
/**
 * Forwards the click to the avatar once the tap set ends or is cancelled.
 */
class UserImageAnimatorListener extends AnimatorListenerAdapter {
    final UserImageGestureListener gestureListener;
    private boolean cancelled;

    UserImageAnimatorListener(UserImageGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled && this.gestureListener.imageCircle.clickListener != null) {
            this.gestureListener.imageCircle.clickListener.onClick(this.gestureListener.imageCircle);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Cancelling still delivers the click, so an interrupted animation does not drop the tap.
        // The end callback that follows a cancel then skips it, so the click runs once.
        cancelled = true;
        if (this.gestureListener.imageCircle.clickListener != null) {
            this.gestureListener.imageCircle.clickListener.onClick(this.gestureListener.imageCircle);
        }
    }
}
