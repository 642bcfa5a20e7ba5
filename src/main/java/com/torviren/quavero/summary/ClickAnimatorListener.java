/*
 * Runs the view's click listener once a tap's scale animation stops, whether that animation ends
 * normally or is cancelled.
 */
package com.torviren.quavero.summary;

import com.nineoldandroids.animation.Animator;

class ClickAnimatorListener implements Animator.AnimatorListener{

    final PressScaleGestureListener parent;

    /**
     * Set on cancel and cleared on each start, so onAnimationEnd, which Animator also calls after
     * a cancel, does not fire the click a second time.
     */
    private boolean cancelled;

    ClickAnimatorListener(PressScaleGestureListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
        if (parent.view.clickListener != null) {
            parent.view.clickListener.onClick(parent.view);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled && parent.view.clickListener != null) {
            parent.view.clickListener.onClick(parent.view);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // DO NOTHING
    }

    @Override
    public void onAnimationStart(Animator animation) {
        cancelled = false;
    }

}
