/*
 * Paints a bitmap cropped to a circle. The bitmap fills the paint's shader, onBoundsChange fits
 * that shader to the bounds, and draw paints a circle with the paint, so only the part of the
 * bitmap under the circle shows. Alpha and colour filter go to that same paint.
 */
package com.torviren.quavero.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to the largest centred circle of the bounds, inset by border pixels.
 */
public class CircularBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final int border;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularBitmapDrawable(Bitmap bitmap, int border) {
        this.bitmap = bitmap;
        this.border = border;
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The bitmap is scaled to cover the bounds and centred in them.
        float scale = Math.max(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        // E.g. a 200x100 bitmap in 100x100 bounds at 0,0 gives scale = max(0.5, 1.0) = 1.0. The
        // shift below is then (100 - 200) / 2 = -50 across and 0 down, which keeps the middle 100
        // columns.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f);
        // Without this matrix the shader would map the bitmap at its own size from the canvas
        // origin.
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // E.g. 100x80 bounds with border 4 give radius 40 - 4 = 36, drawn around the exact centre.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - border;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle stay unpainted, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
}
