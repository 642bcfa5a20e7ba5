/*
 * A circular summary view that draws a primary and a secondary line of text and animates progress
 * changes. measureText computes the text bounds, horizontal centring offsets and a vertical offset
 * built from the ring stroke and the radius. onMeasure reserves that text height by shrinking the
 * height passed to the progress bar. setProgress stores the target and, when the view is shown,
 * starts an ObjectAnimator on the "anim" property; its listeners receive the old progress, the
 * progress difference and the change in primaryInt. Touches go only to a gesture detector.
 */
package com.torviren.quavero.summary;

import com.nineoldandroids.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.torviren.quavero.R;
import com.torviren.quavero.Styleable;
import com.torviren.quavero.util.TypefaceCache;

public class SummaryView extends CircularSummaryView {

    private TextPaint primaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint secondaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Rect primaryBounds = new Rect();
    private Rect secondaryBounds = new Rect();
    private String primaryText;
    private String secondaryText;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int primaryTextSize;
    private int secondaryTextSize;
    private float verticalOffset;
    private int primaryOffsetX;
    private int secondaryOffsetX;

    private int contentHeight;

    private int textAlpha = 255;

    private GestureDetectorCompat gestureHandler;
    View.OnClickListener clickListener;


    private FloatIntPair[] keyframes = new FloatIntPair[] {
            new FloatIntPair(0f, 255),
            new FloatIntPair(0.5f, 0),
            new FloatIntPair(1f, 255),
    };

    /**
     * Driven by the ObjectAnimator through setAnim and getAnim, running 250, then 0, then 250.
     */
    int anim;
    /**
     * setPrimaryTextInt shifts the old value into previousPrimaryInt. Their difference is handed
     * to the update listener.
     */
    int primaryInt;
    int previousPrimaryInt;

    /**
     * Set true by measureText(false), which setPrimaryText uses, and false by any
     * measureText(true).
     */
    boolean needsLayout;

    public SummaryView(Context context) {
        this(context, null);
    }

    public SummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    public SummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Typeface loading is skipped in the layout editor preview.
        if (!isInEditMode()) {
            primaryPaint.setTypeface(TypefaceCache.getTypeface(getContext(), "GOTHIC.ttf"));
        }
        if (!isInEditMode()) {
            secondaryPaint.setTypeface(TypefaceCache.getTypeface(getContext(), "GOTHIC.ttf"));
        }

        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.SummaryView, defStyle, 0);

        // Attribute indices 0 to 2 hold primary text, size and colour, and 3 to 5 the same for the
        // secondary line. The defaults are black, 20dp and 10dp.
        setPrimaryText(a.getString(0));
        setPrimaryTextColor(a.getColor(2, Color.BLACK));
        Resources r = getResources();
        setPrimaryTextSize((int) a.getDimension(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics())));

        setSecondaryText(a.getString(3));
        setSecondaryTextColor(a.getColor(5, Color.BLACK));
        setSecondaryTextSize((int) a.getDimension(4, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics())));

        a.recycle();

        if (!isInEditMode()) {
            gestureHandler = new GestureDetectorCompat(getContext(), new PressScaleGestureListener(this));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureText(true);
        // Example: a height spec of 500 with contentHeight 80 measures the progress bar at exactly
        // 420.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - contentHeight;
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        int minh = getSuggestedMinimumHeight();
        int h = getDefaultSize(minh, heightMeasureSpec);
        int minw = getSuggestedMinimumWidth();
        int w = getDefaultSize(minw, widthMeasureSpec);
        // The final size is resolved from the original specs, replacing the square clamp applied
        // by CircularSummaryView. The view keeps the full height, including the text area.
        setMeasuredDimension(w, h);
    }

    /**
     * The listener is only stored in a field and is not registered with the base view.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    /**
     * The detector's result decides whether this view consumes the touch stream.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureHandler.onTouchEvent(event);
    }

    /**
     * A single space's width is subtracted from the content width as a margin. This also resets
     * primaryPaint to primaryTextSize.
     */
    private String getPrimaryElipsizedText() {
        String elipsis = " ";
        float[] widths = new float[1];
        primaryPaint.getTextWidths(elipsis, widths);
        float elipsisWidth = widths[0];
        return ellipsizeText(primaryText, primaryPaint, updateBounds() - elipsisWidth, (float) primaryTextSize).toString();
    }


    /**
     * Changes the paint's text size as a side effect before ellipsizing.
     */
    private CharSequence ellipsizeText(CharSequence text, TextPaint paint, float maxWidth, float baseSize) {
        paint.setTextSize(baseSize);
        return TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
    }

    /**
     * CircularSummaryView.updateBounds is private, so this is a separate method, not an override.
     * It returns the content width, meaning the width minus horizontal padding.
     */
    private float updateBounds() {
        return (float) getWidth() - (float) getPaddingLeft() - (float) getPaddingRight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Shifting left by half the text width centres the text on the origin's x. The y offset is
        // the baseline.
        canvas.translate(-primaryOffsetX, verticalOffset);
        primaryPaint.setAlpha(textAlpha);
        canvas.drawText(primaryText, 0, 0f, primaryPaint);
        canvas.restore();

        canvas.save();
        // The secondary baseline sits below the primary one by the secondary text's height plus
        // twice its descent.
        canvas.translate(-secondaryOffsetX, verticalOffset + secondaryBounds.height() + secondaryPaint.descent() * 2);
        secondaryPaint.setAlpha(textAlpha);
        canvas.drawText(secondaryText, 0, 0f, secondaryPaint);
        canvas.restore();
    }

    private void measureText(boolean update) {
        if (!TextUtils.isEmpty(primaryText)) {
            primaryPaint.getTextBounds(primaryText, 0, primaryText.length(), primaryBounds);
        }

        if (!TextUtils.isEmpty(secondaryText)) {
            secondaryPaint.getTextBounds(secondaryText, 0, secondaryText.length(), secondaryBounds);
        }

        // Example: a 6px stroke gives pad 12. With a primary height of 40 and a secondary height
        // of 20, contentHeight is 72. With radius 100, verticalOffset is 12 + 100 + 40 = 152.
        int pad = (int) (getCircleStrokeWidth() * 2);
        int contentHeight = primaryBounds.height() + secondaryBounds.height() + pad;
        this.contentHeight = contentHeight;

        verticalOffset = pad + getRadius() + primaryBounds.height();
        secondaryOffsetX = secondaryBounds.width() / 2;
        primaryOffsetX = primaryBounds.width() / 2;

        needsLayout = !update;
    }

    /**
     * Null or empty input becomes "". Unlike setSecondaryText, this always remeasures and
     * invalidates, even when the text is unchanged.
     */
    public void setPrimaryText(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        if (!text.equals(this.primaryText)) {
            this.primaryText = text;
        }
        measureText(false);
        invalidate();
    }

    /**
     * ObjectAnimator finds this setter by reflection from the property name "anim", so renaming it
     * breaks the animation.
     */
    public void setAnim(int a) {
        anim = a;
    }

    public int getAnim() {
        return anim;
    }


    /**
     * Does not change the displayed text. Call it before setProgress so the animation sees the new
     * difference.
     */
    public void setPrimaryTextInt(int anInt) {
        previousPrimaryInt = primaryInt;
        primaryInt = anInt;
    }

    private float progressValue;
    @Override
    public void setProgress(float progress){
        if (progressValue != progress) {
            progressValue = progress;
        }
        if (isInEditMode()) {
            return;
        }
        if (isShown()) {
            animateProgress();
        } else {
            super.setProgress(progress);
        }
    }

    // sets the progress on the progress bar directly, without animating
    void setBaseProgress(float progress) {
        super.setProgress(progress);
    }

    private void animateProgress() {

        // Runs for two seconds with deceleration. The animated int itself carries no progress
        // value.
        ObjectAnimator animation = ObjectAnimator.ofInt(this, "anim", new int[]{250, 0, 250});
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(2000L);

        // Captured before the start, so updates begin from the current bar. For example, 0.2
        // moving to a target of 0.5 gives a diff of 0.3.
        float oldProgress = getProgress();
        final float progressDiff = progressValue - oldProgress;
        final int intDiff = primaryInt - previousPrimaryInt;

        animation.addListener(new PrimaryTextAnimatorListener( this));
        
        animation.addUpdateListener(new ScaleUpdateListener( this, progressDiff, oldProgress, intDiff));
        animation.start();
    }

    public void setPrimaryTextColor(int primaryTextColor) {
        if (this.primaryTextColor != primaryTextColor) {
            this.primaryTextColor = primaryTextColor;
            primaryPaint.setColor(primaryTextColor);
            invalidate();
        }
    }

    /**
     * Text bounds depend on the paint size, so a size change remeasures the text.
     */
    public void setPrimaryTextSize(int primaryTextSize) {
        if (this.primaryTextSize != primaryTextSize) {
            this.primaryTextSize = primaryTextSize;
            primaryPaint.setTextSize(primaryTextSize);
            measureText(true);
            invalidate();
        }
    }

    public void setSecondaryTextSize(int secondaryTextSize) {
        if (this.secondaryTextSize != secondaryTextSize) {
            this.secondaryTextSize = secondaryTextSize;
            secondaryPaint.setTextSize(secondaryTextSize);
            measureText(true);
            invalidate();
        }
    }

    /**
     * Null or empty input becomes "". Remeasuring and redrawing happen only when the text actually
     * changes.
     */
    public void setSecondaryText(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        if (!text.equals(this.secondaryText)) {
            this.secondaryText = text;
            measureText(true);
            invalidate();
        }
    }

    public void setSecondaryTextColor(int secondaryTextColor) {
        if (this.secondaryTextColor != secondaryTextColor) {
            this.secondaryTextColor = secondaryTextColor;
            secondaryPaint.setColor(secondaryTextColor);
            invalidate();
        }
    }
}
