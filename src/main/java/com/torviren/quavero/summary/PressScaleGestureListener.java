/*
 * Gesture callbacks that pulse the summary view by scaling it from 1.1 back to 1.0 on both axes. A
 * shown press plays the pulse with a listener that does nothing. A single tap plays it with
 * ClickAnimatorListener, which calls the view's click listener when the pulse stops.
 */
package com.torviren.quavero.summary;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

class PressScaleGestureListener extends GestureDetector.SimpleOnGestureListener {

    final SummaryView view;

    PressScaleGestureListener(SummaryView view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        super.onShowPress(e);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this.view, "scaleX", new float[]{1.1f,1.0f});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this.view, "scaleY", new float[]{1.1f,1.0f});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.addListener(new IdleAnimatorListener(this));
        animatorSet.start();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Double taps are consumed with no animation and no click.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The click is deferred until this pulse ends or is cancelled.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this.view, "scaleX", new float[]{1.1f,1.0f});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this.view, "scaleY", new float[]{1.1f,1.0f});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.addListener(new ClickAnimatorListener(this));
        animatorSet.start();

        return true;
    }
}
