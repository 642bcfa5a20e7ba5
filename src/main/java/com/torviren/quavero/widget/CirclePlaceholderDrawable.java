/*
 * Draws a gray placeholder avatar: a filled circle with a white arc inside its top, plus a wider
 * gray elliptical arc below it. onBoundsChange derives all geometry from the bounds, so nothing
 * sensible is drawn until bounds are set. draw reuses one Paint and one RectF for every shape and
 * wraps its translations in save and restore.
 */
package com.torviren.quavero.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a placeholder for user images for avatars
 */
public class CirclePlaceholderDrawable extends Drawable {

    private int color;
    private float radius;
    private float strokeWidth;
    private float centerX;
    private float centerY;
    /**
     * Half-width of the lower ellipse, one and a half times the circle radius.
     */
    private float arcRadiusX;

    private RectF bounds;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePlaceholderDrawable() {
        this.bounds = new RectF();
        this.color = Color.parseColor("#b8b8b8");
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        int color = this.color;
        Paint p = this.paint;
        RectF bounds = this.bounds;
        float radius = this.radius;
        // Outer circle
        p.setColor(color);
        canvas.drawCircle(0, 0, radius, p);

        // Upper arc
        bounds.set(-radius, -radius, radius, radius);
        // Insetting by the stroke width keeps the white arc inside the gray circle's edge.
        bounds.inset(strokeWidth, strokeWidth);
        p.setColor(Color.WHITE);
        canvas.drawArc(bounds, 35f, 110f, false, p);

        // Lower arc
        p.setColor(color);
        // Moves the origin two radii down, so the lower ellipse is centered below the circle and
        // its 190 to 350 degree span is its top part.
        canvas.translate(0, radius * 2);
        bounds.set(-arcRadiusX, -radius, arcRadiusX, radius);
        canvas.drawArc(bounds, 190f, 160f, false, p);

        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Example with 100 by 80 bounds: centerX 50, centerY 30, radius min(25, 30) = 25,
        // strokeWidth 5, arcRadiusX 37.5.
        float h = bounds.height();
        this.centerX = bounds.width() / 2f;
        this.centerY = h * 0.375f;
        this.radius = Math.min(this.centerX / 2f, this.centerY);
        this.strokeWidth = this.radius / 5f;
        this.arcRadiusX = this.radius * 1.5f;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        int alpha = this.paint.getAlpha();
        // Opacity follows the paint alpha: 0 is transparent, 255 opaque, anything else
        // translucent.
        return alpha == 0 ? PixelFormat.TRANSPARENT : (alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT);
    }
}
