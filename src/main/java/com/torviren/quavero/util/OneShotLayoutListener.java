/*
 * Global layout listener that unregisters itself from the view's tree observer, then runs its
 * action, so the action fires once.
 */
package com.torviren.quavero.util;

import android.view.View;
import android.view.ViewTreeObserver;

final class OneShotLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final View view;
    final Runnable action;


    OneShotLayoutListener(View view, Runnable action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first keeps later layout passes, including any that the action
        // itself causes, from running the action again.
        this.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        this.action.run();
    }

}
