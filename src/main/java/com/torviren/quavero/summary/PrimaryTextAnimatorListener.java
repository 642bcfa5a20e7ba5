/*
 * Sets the summary view's primary text to its final primaryInt when an animation ends or is
 * cancelled, so the number settles on the target value however the animation stops; start and
 * repeat are ignored.
 */
package com.torviren.quavero.summary;

import com.nineoldandroids.animation.Animator;

class PrimaryTextAnimatorListener implements Animator.AnimatorListener{

    final SummaryView summaryView;

    PrimaryTextAnimatorListener(SummaryView summaryView) {
        this.summaryView = summaryView;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        summaryView.setPrimaryText(summaryView.primaryInt + "");
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        summaryView.setPrimaryText(summaryView.primaryInt + "");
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
