package com.torviren.quavero.summary;

import com.d.a.ao;
import com.d.a.av;

class ScaleUpdateListener implements av{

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
    public void a(ao animator) {
        float f = animator.l();
        float scale = startOffset+f * scaleDelta;
        view.setAnimatedValue(scale);
        int increment = (int) (f * this.amount);
        view.setPrimaryText(increment+view.previousPrimaryInt + "");
        view.invalidate();
    }

}
