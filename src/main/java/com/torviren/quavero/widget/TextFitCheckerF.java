/*
 * Declares a check of whether text at a given size fits float bounds.
 */
package com.torviren.quavero.widget;

import android.graphics.RectF;

interface TextFitCheckerF {
    int fitsBoundsF(int textSize, RectF bounds);
}
