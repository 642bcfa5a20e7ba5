/*
 * LinearLayout that paints a white rectangle behind its children with a black drop shadow whose
 * strength comes from a styled alpha attribute. Setup converts a 10 dp radius to pixels, widens
 * the padding so the children sit inside the shadow margin, and reads the alpha.
 * setShadowAlphaPercent rebuilds the shadow layer and paint color, onMeasure sizes the rectangle
 * and onDraw paints it.
 */
package com.torviren.quavero.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.torviren.quavero.R;
import com.torviren.quavero.Styleable;

public class ShadowableLinearLayout extends LinearLayout {
	private Paint  shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF  shadowBounds = new RectF();

    private float  shadowRadius;
    private int    shadowTopPadding;
    /**
     * Starts at 0 to match the transparent paint, so an initial alpha of 0 changes nothing.
     */
    private float  shadowAlpha = 0;

    public ShadowableLinearLayout(Context context) {
        super(context);
        initShadow(context, null);
    }

    public ShadowableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyShadowStyle(context, attrs, R.attr.fullshadowStyle);
    }

    @SuppressLint("NewApi")
	public ShadowableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyShadowStyle(context, attrs, defStyle);
    }

    private void initShadow(Context context, AttributeSet attrs) {
        applyShadowStyle(context, attrs, R.attr.fullshadowStyle);
    }

    private void applyShadowStyle(Context context, 
    								AttributeSet attrs, 
    								int defStyle) {
        // At a density of 2 the radius is 20 px and the top padding 10 px.
        shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        shadowTopPadding = (int)(shadowRadius * .5f);

        shadowPaint.setColor(Color.TRANSPARENT);
        shadowPaint.setStyle(Paint.Style.FILL);
        // LinearLayout skips onDraw by default; this turns it on so the rectangle is painted.
        setWillNotDraw(false);

        int shadowPadding = (int) shadowRadius;
        // The margins are added to any padding already set: at density 2 that is 20 px left, right
        // and bottom and 10 px at the top.
        setPadding(getPaddingLeft() + shadowPadding, getPaddingTop() + shadowTopPadding,
                getPaddingRight() + shadowPadding, getPaddingBottom() + shadowPadding);

        // In edit mode the attribute is not read and the shadow stays off.
        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, 
            								Styleable.ShadowableLinearLayout,
            								defStyle,
                                            0);
            float alpha = a.getFloat(0, 0.0f);
            a.recycle();
            setShadowAlphaPercent(alpha);
        }
    }

    public void setShadowAlphaPercent(float amt) {
        boolean invalidate = false;
        // clamp input from 0 to 1
        amt = Math.max(Math.min(amt, 1f), 0f);
        // Example: 1.5 clamps to 1, giving a shadow color alpha of 128, and 0.5 gives 64. The
        // shadow blurs by half the radius and drops down by a fifth of it.
        if (shadowAlpha != amt) {
            shadowAlpha = amt;
            if (!isInEditMode()) {
                shadowPaint.setShadowLayer(shadowRadius * .5f,
                        shadowRadius * 0f,
                        shadowRadius * .2f,
                        Color.argb((int)(128 * shadowAlpha), 0,0,0));
            }
            invalidate = true;
        }
        // At zero a transparent fill hides the rectangle; above zero a white fill paints it.
        if (amt == 0) {
            if (shadowPaint.getColor() != Color.TRANSPARENT) {
                shadowPaint.setColor(Color.TRANSPARENT);
                invalidate = true;
            }
        } else {
            if (shadowPaint.getColor() != Color.WHITE) {
                shadowPaint.setColor(Color.WHITE);
                invalidate = true;
            }
        }
        // One invalidate covers all changes, and none happens when neither the alpha nor the color
        // changed.
        if (invalidate) {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An exact height takes the spec's size. Shadow bounds follow the measured size. Example:
        // 300×200 with radius 20 and top 10 gives (20, 10, 280, 180).
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            // The width spec's size is taken here even when the width mode is not exact.
            setMeasuredDimension(width, height);
        }
        shadowBounds.set(shadowRadius, shadowTopPadding,
                getMeasuredWidth() - shadowRadius, getMeasuredHeight() - shadowRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the background, and beneath the children, since they are drawn later in
        // dispatchDraw.
        canvas.drawRect(shadowBounds, shadowPaint);
    }
}
