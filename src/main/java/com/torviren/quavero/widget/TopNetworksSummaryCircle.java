package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torviren.quavero.R;
import com.torviren.quavero.summary.HoloCircularProgressBar;
import com.torviren.quavero.util.TypefaceCache;

/**
 * Network share circle: the percentage as primary text and the carrier name as secondary text in
 * its center, each sized to fit the square inscribed in the circle. A tap animates the circle and
 * then calls the click listener.
 */
public class TopNetworksSummaryCircle extends HoloCircularProgressBar {

    /**
     * Package-private so the tap animation listener can fire it after the animation.
     */
    OnClickListener clickListener;
    final TextPaint primaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint secondaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    String primaryText = "";
    String secondaryText = "";
    final Rect primaryTextBounds = new Rect();
    final Rect secondaryTextBounds = new Rect();
    private final Rect primaryFitRect = new Rect();
    private final Rect secondaryFitRect = new Rect();
    private final TextFitChecker primarySizer = new TopNetworksLabelSizer(this);
    private final TextFitChecker secondarySizer = new TopNetworksTitleSizer(this);
    private GestureDetectorCompat gestureDetector;

    public TopNetworksSummaryCircle(Context context) {
        this(context, null);
    }

    public TopNetworksSummaryCircle(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    public TopNetworksSummaryCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        primaryTextPaint.setColor(Color.BLACK);
        primaryTextPaint.setTextAlign(Paint.Align.CENTER);
        secondaryTextPaint.setColor(Color.DKGRAY);
        secondaryTextPaint.setTextAlign(Paint.Align.CENTER);
        if (!isInEditMode()) {
            primaryTextPaint.setTypeface(TypefaceCache.getTypeface(context, "GOTHIC.ttf"));
            secondaryTextPaint.setTypeface(TypefaceCache.getTypeface(context, "GOTHIC.ttf"));
            gestureDetector = new GestureDetectorCompat(context, new TopNetworksGestureListener(this));
        }
    }

    public void setPrimaryCenterText(String text) {
        primaryText = text == null ? "" : text;
        updateTextSizes();
        invalidate();
    }

    public void setSecondaryCenterText(String text) {
        secondaryText = text == null ? "" : text;
        updateTextSizes();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTextSizes();
    }

    /**
     * The primary text gets the upper 60% of the square inscribed in the inner circle and the
     * secondary text the lower 30%; each takes the largest size that fits its part.
     */
    private void updateTextSizes() {
        int side = (int) ((getRadius() - getCircleStrokeWidth()) * 1.41421f);
        if (side <= 0) {
            return;
        }
        primaryFitRect.set(0, 0, side, (int) (side * 0.6f));
        secondaryFitRect.set(0, 0, side, (int) (side * 0.3f));
        primaryTextPaint.setTextSize(largestFittingSize(primarySizer, primaryFitRect, primaryText));
        secondaryTextPaint.setTextSize(largestFittingSize(secondarySizer, secondaryFitRect, secondaryText));
    }

    private static int largestFittingSize(TextFitChecker checker, Rect bounds, String text) {
        int low = 1;
        int high = bounds.height();
        int result = low;
        if (text.length() == 0) {
            return result;
        }
        while (low <= high) {
            int size = (low + high) >>> 1;
            if (checker.fitsBounds(size, bounds) < 0) {
                result = size;
                low = size + 1;
            } else {
                high = size - 1;
            }
        }
        // The checkers leave the paint at the last size tried.
        checker.fitsBounds(result, bounds);
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass leaves the canvas translated to the circle's center.
        super.onDraw(canvas);
        canvas.drawText(primaryText, 0, 0, primaryTextPaint);
        canvas.drawText(secondaryText, 0, secondaryTextBounds.height() * 1.5f, secondaryTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
