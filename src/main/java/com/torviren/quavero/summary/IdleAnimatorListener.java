/*
 * Animator listener whose callbacks all do nothing; PressScaleGestureListener attaches it to the
 * press pulse, so that pulse triggers no click, unlike the tap pulse with ClickAnimatorListener.
 */
package com.torviren.quavero.summary;

import com.nineoldandroids.animation.Animator;

class IdleAnimatorListener implements Animator.AnimatorListener{

    final PressScaleGestureListener parent;

    IdleAnimatorListener(PressScaleGestureListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // DO NOTHING
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // DO NOTHING
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // DO NOTHING
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // DO NOTHING
    }

}
