package com.torviren.quavero.widget;

import android.graphics.Rect;

/**
 * Checks whether the secondary text fits
 * the given bounds at the given text size
 */
class TopNetworksTitleSizer implements TextFitChecker {
    final TopNetworksSummaryCircle circle;
    TopNetworksTitleSizer(TopNetworksSummaryCircle circle) {
        this.circle = circle;
    }

    @Override
    public int fitsBounds(int w, Rect boundsSize) {
        this.circle.secondaryTextPaint.setTextSize(w);
        this.circle.secondaryTextPaint.getTextBounds(this.circle.secondaryText, 0, this.circle.secondaryText.length(), this.circle.secondaryTextBounds);
        // getTextBounds is relative to the baseline; moving the bounds to the origin compares size
        // only.
        this.circle.secondaryTextBounds.offsetTo(0, 0);
        // Returns -1 when the text fits and 1 when it does not.
        return boundsSize.contains(this.circle.secondaryTextBounds) ? -1 : 1;
    }
}
