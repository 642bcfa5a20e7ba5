package com.torviren.quavero.widget;

import android.graphics.Rect;

/**
 * Checks whether the primary text fits
 * the given bounds at the given text size
 */
class TopNetworksLabelSizer implements TextFitChecker {
    final TopNetworksSummaryCircle circle;

    TopNetworksLabelSizer(TopNetworksSummaryCircle circle) {
        this.circle = circle;
    }

    @Override
    public int fitsBounds(int w, Rect boundsSize) {
        this.circle.primaryTextPaint.setTextSize(w);
        // getTextBounds is relative to the baseline; moving the bounds to the origin compares size
        // only.
        this.circle.primaryTextPaint.getTextBounds(this.circle.primaryText, 0, this.circle.primaryText.length(), this.circle.primaryTextBounds);
        this.circle.primaryTextBounds.offsetTo(0, 0);
        // Returns -1 when the text fits and 1 when it does not.
        return boundsSize.contains(this.circle.primaryTextBounds) ? -1 : 1;
    }
}
