package com.torviren.quavero.summary;

import com.d.a.a_2;
import com.d.a.b_2;

/**
 * Every callback is empty, so attaching it gives the animation no follow-up action, unlike
 * ClickAnimatorListener.
 */
class IdleAnimatorListener implements b_2{

    final PressScaleGestureListener parent;

    IdleAnimatorListener(PressScaleGestureListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationCancel(a_2 animation) {
        // DO NOTHING
    }

    @Override
    public void onAnimationEnd(a_2 animation) {
        // DO NOTHING
    }

    @Override
    public void onAnimationRepeat(a_2 animation) {
        // DO NOTHING
    }

    @Override
    public void onAnimationStart(a_2 animation) {
        // DO NOTHING
    }

}
