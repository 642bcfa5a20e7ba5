/*
 * Draws two lines of text over what the parent circle view draws, each with its own paint, size
 * and colour, centred on textX. Measuring shrinks the height handed to the parent by the two
 * lines' combined font spacing, then adds that spacing back to the final height, keeping room for
 * the text. The text and size setters recompute line spacing and the baseline before invalidating.
 * The two strings are saved and restored in a Bundle together with the parent's state.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.torviren.quavero.R;
import com.torviren.quavero.Styleable;
import com.torviren.quavero.util.TypefaceCache;

public class DayNightSummary extends DayNightCircleView {
    /**
     * Keys take the parent class's simple name as their prefix, not this class's.
     */
    private static final String keyPrefix = DayNightCircleView.class.getSimpleName() + "_";
    private static final String superStateKey = keyPrefix + "superstate";
    private static final String bottomText1Key = keyPrefix + "bottomtext1";
    private static final String bottomText2Key = keyPrefix + "bottomtext2";
    float line2Offset;
    private TextPaint bottomText1Paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint bottomText2Paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float totalSpacing;
    private String bottomText1;
    private String bottomText2;
    private float textX;
    private float textY;
    /**
     * Height the parent measured before the text spacing was added back; textY is half of it.
     */
    private int measuredHeight;
    private float padding2;
    private int minHeight;

    public DayNightSummary(Context context) {
        this(context, null);
    }

    public DayNightSummary(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dayNightSummaryStyle);
    }

    public DayNightSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            bottomText1Paint.setTypeface(TypefaceCache.getTypeface(context, "GOTHICB.ttf"));
            bottomText2Paint.setTypeface(TypefaceCache.getTypeface(context, "GOTHICB.ttf"));
        }
        bottomText1Paint.setTextAlign(Paint.Align.CENTER);
        bottomText2Paint.setTextAlign(Paint.Align.CENTER);
        // Attributes are read by position: 0 text1, 1 colour1, 2 size1, 3 text2, 4 colour2, 5
        // size2. Defaults are black and raw pixel sizes of 10 and 20.
        final TypedArray layoutAttrs = context.obtainStyledAttributes(attrs,
                Styleable.DayNightSummary,
                defStyle, 0);
        setBottomText1(layoutAttrs.getString(0));
        setBottomText1Color(layoutAttrs.getColor(1,
                Color.BLACK));
        setBottomText1Size(layoutAttrs.getDimension(2, 10));
        setBottomText2(layoutAttrs.getString(3));
        setBottomText2Size(layoutAttrs.getDimension(5,
                20));
        setBottomText2Color(layoutAttrs.getColor(4,
                Color.BLACK));
        layoutAttrs.recycle();
        padding2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
                .getDisplayMetrics());
        // 200 dp in pixels, for example 400 at density 2.0; onMeasure uses 80% of it as a floor.
        this.minHeight = (int) onSizeUpdated(200);
    }

    public void setBottomText1Size(float size) {
        bottomText1Paint.setTextSize(size);
        updateDimensions();
        computeBoundaryPadding();
        invalidate();
    }

    public void setBottomText2Size(float size) {
        bottomText2Paint.setTextSize(size);
        updateDimensions();
        computeBoundaryPadding();
        invalidate();
    }

    public void setBottomText1Color(int color) {
        bottomText1Paint.setColor(color);
        invalidate();
    }

    public void setBottomText2Color(int color) {
        bottomText2Paint.setColor(color);
        invalidate();
    }

    public String getBottomText1() {
        return bottomText1;
    }

    public void setBottomText1(String text) {
        // Null or unchanged text is ignored, so a null restored value keeps the current text.
        if (text != null && !text.equals(bottomText1)) {
            bottomText1 = text;
            updateDimensions();
            computeBoundaryPadding();
            invalidate();
        }
    }

    public String getBottomText2() {
        return bottomText2;
    }

    public void setBottomText2(String text) {
        if (text != null && !text.equals(bottomText2)) {
            bottomText2 = text;
            updateDimensions();
            computeBoundaryPadding();
            invalidate();
        }
    }

    /**
     * Converts a dp value to pixels with the display metrics and changes no state.
     */
    private float onSizeUpdated(int size) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                size,
                getResources().getDisplayMetrics()
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateDimensions();
        // Example: with a 300 px spec, minHeight 400 and totalSpacing 50, the parent is measured
        // at max(300, 320) − 50 = 270. The view then ends at the parent's height plus 50. The
        // original spec mode is kept.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        float minH = 0.80f * minHeight;
        height = (int) Math.max(height, minH) - (int) totalSpacing;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = super.getMeasuredHeight();
        int desiredHeight = (int) (measuredHeight + totalSpacing);
        // Width comes from the spec and suggested minimum, not from the parent's measured width.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        width = resolveSize(width, widthMeasureSpec);
        setMeasuredDimension(width, desiredHeight);
        // textY depends on measuredHeight, so it is recomputed after every measure.
        computeBoundaryPadding();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(textX, textY);
        // Both paints are centre-aligned, so x is each line's horizontal centre.
        canvas.drawText(bottomText1, 0, 0, bottomText1Paint);
        canvas.translate(0, line2Offset);
        canvas.drawText(bottomText2, 0, 0, bottomText2Paint);
        canvas.restore();
    }

    private void computeBoundaryPadding() {
        textY = measuredHeight / 2.0f;
    }

    private void updateDimensions() {
        // Empty strings replace null here, so onDraw never passes null to drawText.
        if (bottomText1 == null) {
            bottomText1 = "";
        }
        if (bottomText2 == null) {
            bottomText2 = "";
        }
        line2Offset = bottomText1Paint.getFontMetrics().bottom - bottomText2Paint.getFontMetrics().top;
        // Combined line spacing that onMeasure reserves on top of the parent's height.
        totalSpacing = bottomText1Paint.getFontSpacing() + bottomText2Paint.getFontSpacing();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle state = new Bundle();
        state.putParcelable(superStateKey, super.onSaveInstanceState());
        state.putString(bottomText1Key, bottomText1);
        state.putString(bottomText2Key, bottomText2);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A Bundle restores both texts, then passes the nested parent state on; any other
        // Parcelable goes to the parent unchanged.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            setBottomText1(bundle.getString(bottomText1Key));
            setBottomText2(bundle.getString(bottomText2Key));
            super.onRestoreInstanceState(bundle.getParcelable(superStateKey));
            return;
        }
        super.onRestoreInstanceState(state);
    }
}
