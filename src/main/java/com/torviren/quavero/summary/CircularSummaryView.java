/*
 * A circular progress bar that can also draw a drawable in its centre. The drawable comes from the
 * first styled attribute or from setCentralDrawable. updateBounds sizes the drawable around the
 * origin so it fits inside the circle, and it runs whenever the drawable changes or the view is
 * measured. onDraw draws the drawable after the progress bar, with bounds centred on (0,0).
 */
package com.torviren.quavero.summary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.torviren.quavero.R;
import com.torviren.quavero.Styleable;

public class CircularSummaryView extends HoloCircularProgressBar {

    private Drawable drawable;
    private Matrix matrix = new Matrix();
    private RectF sourceRect = new RectF();
    private RectF destRect = new RectF();
    private Rect destBounds = new Rect();

    public CircularSummaryView(Context context) {
        this(context, null);
    }

    public CircularSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    public CircularSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.CircularSummary, defStyle, 0);
        Drawable drawable = a.getDrawable(0);
        if (drawable != null) {
            setCentralDrawable(drawable);
        }
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawable != null) {
            canvas.save();
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    public void setCentralDrawable(Drawable drawable) {
        if (this.drawable != drawable) {
            this.drawable = drawable;
            updateBounds();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateBounds();
        int minw = getSuggestedMinimumWidth();
        int minh = getSuggestedMinimumHeight();
        int w = getDefaultSize(minw, widthMeasureSpec);
        int h = getDefaultSize(minh, heightMeasureSpec);
        int size = Math.min(w, h);
        // Width becomes min(w, h) while the height stays h. For example, w=400, h=300 gives
        // 300x300, and w=200, h=300 gives 200x300.
        setMeasuredDimension(size, h);
    }

    private void updateBounds() {
        if (drawable != null) {

            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            // side of the square inscribed in the circle, halved
            float maxSquare = (int) getRadius() * 1.41421f / 2;

            // A drawable smaller than maxSquare on both sides keeps its natural size. With a
            // radius of 100, a 48x48 icon gets bounds (-24,-24,24,24).
            boolean fitSmall = w < maxSquare && h < maxSquare;
            if (fitSmall) {
                // Integer halving keeps the full size for odd dimensions. A width of 49 gives -24
                // to 25.
                int dw2 = w / 2;
                int dh2 = h / 2;
                drawable.setBounds(-dw2, -dh2, w - dw2, h - dh2);
            } else {
                sourceRect.set(0, 0, w, h);
                // Example: a 200x100 drawable with maxSquare 70.71 gives hsquare 35.36. CENTER
                // scaling yields (-35.36,-17.68,35.36,17.68), which rounds out to (-36,-18,36,18).
                float hsquare = maxSquare / 2;
                // This is a square of side maxSquare centred on the origin. The drawable's bounds
                // become the largest rect of its own aspect centred in this square, rounded outward
                // to whole pixels.
                destRect.set(-hsquare, -hsquare, maxSquare - hsquare, maxSquare - hsquare);
                matrix.setRectToRect(sourceRect, destRect, Matrix.ScaleToFit.CENTER);
                // mapRect overwrites destRect with the mapped source, replacing the square set
                // above.
                matrix.mapRect(destRect, sourceRect);
                destRect.roundOut(destBounds);
                drawable.setBounds(destBounds);
            }
        }
    }
}
