package com.torviren.quavero.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Each one of the values of a single bar in a {@link com.torviren.quavero.widget.DoubleBarChart}.
 */
public class BarSection {

    private RectF bounds = new RectF();

    /* default */ float value;

    private int color;

    private float scaledWidth;

    /**
     * Sole constructor.
     *
     * @param value value of this section
     * @param color color of this section (ARGB format)
     */
    public BarSection(float value, int color) {
        this.value = value;
        this.color = color;
    }

    /**
     * Returns the scaled width of this section based on its value, the component it belongs to,
     * the {@link com.torviren.quavero.widget.DoubleBarChart} maximum value and the view
     * width.
     *
     * @return the scaled width of this section
     */
    float getScaledWidth() {
        return scaledWidth;
    }

    /**
     * Width scales linearly: width 200, value 30 and ratio 60 give 100px. A ratio of 0 throws
     * nothing in float math but gives an infinite or NaN width.
     */
    void layout(int width, int height, float ratio) {
        float w = width * value / ratio;
        scaledWidth = w;
        // Bounds always start at (0, 0); the caller positions the section by moving the canvas.
        bounds.set(0, 0, w, height);
    }

    void draw(Canvas canvas, Paint paint) {
        // Changes the color of the caller's paint.
        paint.setColor(color);
        canvas.drawRect(bounds, paint);
    }
}
