/*
 * Measures the view's secondary center text at a trial size for DayNightCircleView's binary
 * search, and leaves that size set on secondaryPaint.
 */
package com.torviren.quavero.widget;

import android.graphics.Rect;
import android.text.TextUtils;

class SecondaryTextFitter implements TextFitter {

    final DayNightCircleView view;

    SecondaryTextFitter(DayNightCircleView circleView) {
        view = circleView;
    }

    @Override
    public int measure(int textSize, Rect fitRect, Rect textBounds) {
        view.secondaryPaint.setTextSize(textSize);
        // Empty text keeps the bounds from the previous measurement.
        if (!TextUtils.isEmpty(view.secondaryCenterText)) {
            view.secondaryPaint.getTextBounds(view.secondaryCenterText, 0, view.secondaryCenterText.length(), textBounds);
        }
        textBounds.offsetTo(0, 0);
        // Fits give -1 and misfits give 1, never 0, so the search narrows until its bounds cross.
        return fitRect.contains(textBounds) ? -1 : 1;
    }
}
