/*
 * Gives a TopNetworksSummaryCircle tap feedback by pulsing its scale from 1.1 back to 1. A shown
 * press only plays the pulse. A single tap plays the same pulse with a
 * TopNetworksClickAnimationListener attached, which fires the circle's click listener when the
 * animation ends or is cancelled. A double tap is consumed with no pulse and no click.
 */
package com.torviren.quavero.widget;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.AnimatorSet;
import android.view.MotionEvent;

/**
 * Gesture listener that animates a tap on the summary circle and then forwards the click
 */
class TopNetworksGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {

    final TopNetworksSummaryCircle circle;

    TopNetworksGestureListener(TopNetworksSummaryCircle circle) {
        this.circle = circle;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event lets the detector report later presses and taps for this
        // gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        super.onShowPress(e);
        // On touch down, scale to slightly bigger and back
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this.circle,
                "scaleX", 1.1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this.circle,
                "scaleY", 1.1f, 1f);

        // No listener is attached here, so showing a press never triggers a click.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.start();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Returning true consumes the double tap without starting any animation or click.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this.circle,
                "scaleX", 1.1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this.circle,
                "scaleY", 1.1f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        // The click is delivered only through this listener, after the pulse finishes or is
        // cancelled, not when the tap arrives.
        set.addListener(new TopNetworksClickAnimationListener(this));
        set.start();

        return true;
    }
}
