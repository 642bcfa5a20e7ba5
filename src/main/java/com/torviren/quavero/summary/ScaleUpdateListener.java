/*
 * On each frame, sets the view's base progress and primary text from the animated fraction, then
 * redraws.
 */
package com.torviren.quavero.summary;

import com.nineoldandroids.animation.ValueAnimator;

class ScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener{

    final float scaleDelta;
    final int amount;
    final float startOffset;
    final SummaryView view;

    ScaleUpdateListener(SummaryView view, float scaleDelta, float startOffset, int amount) {
        this.view = view;
        this.scaleDelta = scaleDelta;
        this.startOffset = startOffset;
        this.amount = amount;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float f = animator.getAnimatedFraction();
        // Moves linearly from startOffset to startOffset + scaleDelta.
        float scale = startOffset+f * scaleDelta;
        view.setBaseProgress(scale);
        // The count is truncated: with amount 50 and previousPrimaryInt 100, a fraction of 0.5
        // shows 125, and the full 150 appears only at fraction 1.
        int increment = (int) (f * this.amount);
        view.setPrimaryText(increment+view.previousPrimaryInt + "");
        view.invalidate();
    }

}
