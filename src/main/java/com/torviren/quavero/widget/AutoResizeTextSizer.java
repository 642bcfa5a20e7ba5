/*
 * Tests one candidate text size for an AutoResizeSingleLineTextView. It measures the view's
 * current text with the view's shared sizing paint and reports -1 when that box fits inside the
 * given bounds and 1 when it does not.
 */
package com.torviren.quavero.widget;

import android.graphics.RectF;
import android.text.TextUtils;

/**
 * measurer for measuring bounds of text drawing
 */
class AutoResizeTextSizer implements TextFitCheckerF {
    final AutoResizeSingleLineTextView textView;

    AutoResizeTextSizer(AutoResizeSingleLineTextView view) {
        textView = view;
    }

    @Override
    public int fitsBoundsF(int w, RectF bounds) {
        this.textView.sizingPaint.setTextSize(w);
        String stringToMeasure = this.textView.getText().toString();
        if (!TextUtils.isEmpty(stringToMeasure)) {
            this.textView.bounds.right = this.textView.sizingPaint.measureText(stringToMeasure);
        }
        // Height always comes from the paint's font spacing; for empty text the width is not
        // measured and keeps whatever value bounds.right already had.
        this.textView.bounds.bottom = this.textView.sizingPaint.getFontSpacing();
        // Moving the box to the origin makes contains compare sizes, not positions.
        this.textView.bounds.offsetTo(0, 0);
        return bounds.contains(this.textView.bounds) ? -1 : 1;
    }
}
