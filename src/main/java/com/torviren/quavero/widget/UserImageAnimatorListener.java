package com.torviren.quavero.widget;

/**
 * Forwards the click to the avatar once the tap set ends or is cancelled.
 */
class UserImageAnimatorListener extends com.d.a.c_2 {
    final UserImageGestureListener gestureListener;

    UserImageAnimatorListener(UserImageGestureListener gestureListener1) {
        gestureListener = gestureListener1;
    }

    @Override
    public void onAnimationEnd(com.d.a.a_2 animation) {
        if (this.gestureListener.imageCircle.clickListener != null) {
            this.gestureListener.imageCircle.clickListener.onClick(this.gestureListener.imageCircle);
        }
    }

    @Override
    public void onAnimationCancel(com.d.a.a_2 animation) {
        // Cancelling still delivers the click, so an interrupted animation does not drop the tap.
        if (this.gestureListener.imageCircle.clickListener != null) {
            this.gestureListener.imageCircle.clickListener.onClick(this.gestureListener.imageCircle);
        }
    }
}
