package com.torviren.quavero.summary;

import com.d.a.a_2;
import com.d.a.b_2;

/**
 * End and cancel both deliver the view's click, so an interrupted animation still clicks; a null
 * clickListener is skipped.
 */
class ClickAnimatorListener implements b_2{

    final PressScaleGestureListener parent;

    ClickAnimatorListener(PressScaleGestureListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationCancel(a_2 animation) {
        if (parent.view.clickListener != null) {
            parent.view.clickListener.onClick(parent.view);
        }
    }

    @Override
    public void onAnimationEnd(a_2 animation) {
        if (parent.view.clickListener != null) {
            parent.view.clickListener.onClick(parent.view);
        }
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
