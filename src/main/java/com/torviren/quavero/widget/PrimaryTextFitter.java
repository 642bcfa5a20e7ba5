/*
 * Measures the view's primary center text at a trial size, and leaves that size set on
 * primaryPaint afterwards.
 */
package com.torviren.quavero.widget;

import android.graphics.Rect;
import android.text.TextUtils;

class PrimaryTextFitter implements TextFitter {

    final DayNightCircleView view;

    PrimaryTextFitter(DayNightCircleView circleView) {
        view = circleView;
    }

    @Override
    public int measure(int textSize, Rect fitRect, Rect textBounds) {
        view.primaryPaint.setTextSize(textSize);
        if (!TextUtils.isEmpty(view.primaryCenterText)) {
            view.primaryPaint.getTextBounds(view.primaryCenterText, 0, view.primaryCenterText.length(), textBounds);
        }
        // With the bounds moved to the origin, contains compares only sizes. Returning -1 or 1 but
        // never 0 makes the binary search narrow until its bounds cross.
        textBounds.offsetTo(0, 0);
        return fitRect.contains(textBounds) ? -1 : 1;
    }
}
