/*
 * Runs an action once, after the view's next global layout pass, through a listener that removes
 * itself before running it.
 */
package com.torviren.quavero.util;

import android.view.View;

public class LayoutUtils {

    public static void whenLaidOut(View v, Runnable action) {
        final OneShotLayoutListener listener = new OneShotLayoutListener(v, action);
        v.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

}
