package com.torviren.quavero.widget;

import android.view.ViewTreeObserver;

/**
 * One-shot OnGlobalLayoutListener that resizes the text once layout is done
 */
class AutoResizeLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    final AutoResizeSingleLineTextView textView;

    AutoResizeLayoutWatcher(AutoResizeSingleLineTextView view) {
        textView = view;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so this one-shot resize runs once, even if resizing triggers another
        // layout.
        textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        textView.needsResize = true;
        // The current text size becomes the maximum size.
        textView.maxTextSize = textView.getTextSize();
        textView.resizeText(textView.getText().toString());
    }
}
