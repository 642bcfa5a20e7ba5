package com.torviren.quavero.widget;

import android.graphics.Rect;

/**
 * Callback used when {@link DayNightCircleView} computes the correct
 * text size to fit into its rectangle.
 */
interface TextFitter {
    /**
     * Called by the {@link DayNightCircleView} to evaluate the text size.
     *
     * @param textSize   the text size to evaluate
     * @param fitRect    the rectangle the text has to fit into
     * @param textBounds receives the measured text bounds
     * @return 0 if the search should stop at this size,
     * <0 if the text fits and the size may increase,
     * >0 if the text does not fit and the size needs to decrease.
     */
    public int measure(int textSize, Rect fitRect, Rect textBounds);
}
