/*
 * Finishes the graph selection activity at once when the animation it listens to ends or is
 * cancelled, so both outcomes leave the screen the same way.
 */
package com.torviren.quavero;

class GraphAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final DoubleGraphSelectionActivity activity;

    GraphAnimatorListener(DoubleGraphSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
        super.onAnimationCancel(animation);
        activity.finishImmediately();
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        super.onAnimationEnd(animation);
        activity.finishImmediately();
    }
}
