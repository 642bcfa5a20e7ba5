/*
 * Defers the first text fit of an AutoResizeSingleLineTextView until global layout has run, then
 * unregisters itself so it fires only once.
 */
package com.torviren.quavero.widget;

import android.view.ViewTreeObserver;

/**
 * One-shot OnGlobalLayoutListener that resizes the text once layout is done
 */
class AutoResizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AutoResizeSingleLineTextView textView;

    AutoResizeLayoutListener(AutoResizeSingleLineTextView textView) {
        this.textView = textView;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first stops later layout passes from resetting the maximum size again.
        this.textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        this.textView.needsResize = true;
        // The size the view has at this moment becomes the upper limit that resizeText works
        // under.
        this.textView.maxTextSize = this.textView.getTextSize();
        textView.resizeText(textView.getText().toString());
    }
}
