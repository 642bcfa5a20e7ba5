package com.torviren.quavero;

/**
 * Finishes the activity whether the animation ends normally or is cancelled.
 */
class GraphAnimatorListener extends com.d.a.c_2 {
    final DoubleGraphSelectionActivity activity;

    GraphAnimatorListener(DoubleGraphSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationCancel(com.d.a.a_2 animation) {
        super.onAnimationCancel(animation);
        activity.finishImmediately();
    }

    @Override
    public void onAnimationEnd(com.d.a.a_2 animation) {
        super.onAnimationEnd(animation);
        activity.finishImmediately();
    }
}
