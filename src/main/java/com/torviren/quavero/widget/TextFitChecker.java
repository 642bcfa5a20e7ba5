package com.torviren.quavero.widget;

import android.graphics.Rect;

/**
 * Measures bounds of text drawing
 */
interface TextFitChecker {
    /**
     * Returns -1 if the text at textSize fits the bounds, otherwise 1.
     */
    int fitsBounds(int textSize, Rect bounds);
}
