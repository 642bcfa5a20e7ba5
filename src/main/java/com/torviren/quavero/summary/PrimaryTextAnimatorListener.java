package com.torviren.quavero.summary;

import com.d.a.a_2;
import com.d.a.b_2;

/**
 * Cancel and end both write primaryInt, so the label lands on that exact value however the
 * animation stops.
 */
class PrimaryTextAnimatorListener implements b_2{

    final SummaryView summaryView;

    PrimaryTextAnimatorListener(SummaryView summaryView) {
        this.summaryView = summaryView;
    }

    @Override
    public void onAnimationCancel(a_2 arg0) {
        summaryView.setPrimaryText(summaryView.primaryInt + "");
    }

    @Override
    public void onAnimationEnd(a_2 arg0) {
        summaryView.setPrimaryText(summaryView.primaryInt + "");
    }
    @Override
    public void onAnimationRepeat(a_2 arg0) {
        // DO NOTHING
    }
    @Override
    public void onAnimationStart(a_2 arg0) {
        // DO NOTHING
    }

}
