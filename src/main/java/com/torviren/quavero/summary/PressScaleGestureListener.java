package com.torviren.quavero.summary;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.d.a.d_2;
import com.d.a.t;

class PressScaleGestureListener extends GestureDetector.SimpleOnGestureListener {

    final SummaryView view;

    PressScaleGestureListener(SummaryView view) {
        this.view = view;
    }

    /**
     * Returning true is required for GestureDetector to keep reporting the rest of this gesture.
     */
    @Override
    public boolean onDown(MotionEvent arg0) {
        return true;
    }

    /**
     * Same 1.1-to-1.0 values as a tap, but IdleAnimatorListener adds no behaviour, so a press
     * alone never triggers the click.
     */
    @Override
    public void onShowPress(MotionEvent arg0) {
        super.onShowPress(arg0);
        t scaleX = t.a(this.view, "scaleX", new float[]{1.1f,1.0f});
        t scaleY = t.a(this.view, "scaleY", new float[]{1.1f,1.0f});
        d_2 animatorSet = new d_2();
        animatorSet.a(scaleX, scaleY);
        animatorSet.a(new IdleAnimatorListener(this));
        animatorSet.a();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // ClickAnimatorListener fires the click when this set ends or is cancelled, not at the tap
        // itself.
        t scaleX = t.a(this.view, "scaleX", new float[]{1.1f,1.0f});
        t scaleY = t.a(this.view, "scaleY", new float[]{1.1f,1.0f});
        d_2 animatorSet = new d_2();
        animatorSet.a(scaleX, scaleY);
        animatorSet.a(new ClickAnimatorListener(this));
        animatorSet.a();

        return true;
    }
}
