/*
 * Drives a ProgressButton animation loop. Each message redraws the button, advances its offset by
 * offsetStep, wraps it back to minOffset once it passes maxOffset, and queues the next message on
 * the button's animationHandler after frameDelay.
 */
package com.torviren.quavero.widget;

import android.os.Handler;
import android.os.Message;

/**
 * Advances the ProgressButton animation and schedules the next frame while it is running
 */
class ProgressHandler extends Handler {
    final ProgressButton button;

    ProgressHandler(ProgressButton button) {
        this.button = button;
    }

    @Override
    public void handleMessage(Message msg) {
        // When animating is false the message does nothing and queues nothing, which ends the
        // loop.
        if (button.animating) {
            button.invalidate();
            button.offset = button.offset + button.offsetStep;
            if (button.offset > button.maxOffset) {
                button.offset = button.minOffset;
            }
            button.animationHandler.sendEmptyMessageDelayed(0, button.frameDelay);
        }
    }
}
