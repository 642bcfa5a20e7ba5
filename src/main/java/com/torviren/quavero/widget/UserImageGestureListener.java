package com.torviren.quavero.widget;

import android.view.MotionEvent;

/**
 * Gesture listener that animates a tap on the avatar circle and then forwards the click
 */
class UserImageGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
    final UserImageCircle imageCircle;

    UserImageGestureListener(UserImageCircle imageCircle) {
        this.imageCircle = imageCircle;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true here makes the detector deliver the later tap callbacks.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        super.onShowPress(e);
        // On touch down, scale to slightly bigger and back
        com.d.a.t scaleX = com.d.a.t.a(this.imageCircle,
                "scaleX", 1.1f, 1f);
        com.d.a.t scaleY = com.d.a.t.a(this.imageCircle,
                "scaleY", 1.1f, 1f);

        com.d.a.d_2 set = new com.d.a.d_2();
        set.a(scaleX, scaleY);
        set.a();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Consumes double taps without forwarding a click.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // onShowPress fires only for a held press, so a quick tap is animated here too.
        com.d.a.t scaleX = com.d.a.t.a(this.imageCircle,
                "scaleX", 1.1f, 1f);
        com.d.a.t scaleY = com.d.a.t.a(this.imageCircle,
                "scaleY", 1.1f, 1f);

        com.d.a.d_2 set = new com.d.a.d_2();
        set.a(scaleX, scaleY);
        // The click is forwarded from this listener's end and cancel callbacks, not here.
        set.a(new UserImageAnimatorListener(this));
        set.a();

        return true;
    }
}
