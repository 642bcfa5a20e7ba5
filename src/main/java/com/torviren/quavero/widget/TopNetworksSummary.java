/*
 * Extends TopNetworksSummaryCircle with two centered text lines below the circle. onMeasure
 * measures the text block, gives the parent an exact height of what remains, then takes the full
 * size for itself and places the text block. onDraw draws the parent, then the two lines one under
 * the other. The texts are saved to and restored from a Bundle under keys prefixed with
 * DayNightCircleView's simple name.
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

public class TopNetworksSummary extends TopNetworksSummaryCircle {
    private TextPaint bottomText1Paint;
    private String bottomText1;
    private float textX;
    private float textY;
    private float textSpacing;
    private float textBlockHeight;
    private TextPaint bottomText2Paint;
    private String bottomText2;

    public TopNetworksSummary(Context context) {
        this(context, null);
    }

    public TopNetworksSummary(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dayNightSummaryStyle);
    }

    public TopNetworksSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bottomText1Paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bottomText2Paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        if (!isInEditMode()) {
        	bottomText1Paint.setTypeface(TypefaceCache.getTypeface(context, "GOTHIC.ttf"));
        	bottomText2Paint.setTypeface(TypefaceCache.getTypeface(context, "GOTHIC.ttf"));
        }
        // Indexes 0 and 3 are the texts, 1 and 4 their colors, and 2 and 5 their sizes, with black
        // and 20 px as defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.DayNightSummary, defStyle, 0);
        // These setters run before textSpacing is set, so the metrics computed here use a spacing
        // of 0 until onMeasure computes them again. A missing text is ignored by the setter and
        // later becomes an empty string in updateTextMetrics.
        setBottomText1(a.getString(0));
        setBottomText1Color(a.getColor(1, Color.BLACK));
        setBottomText1Size(a.getDimension(2, 20));
        setBottomText2(a.getString(3));
        setBottomText2Size(a.getDimension(5, 20));
        setBottomText2Color(a.getColor(4, Color.BLACK));
        a.recycle();
        textSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
    }


    public void setBottomText1Size(float textSize) {
        bottomText1Paint.setTextSize(textSize);
        updateTextMetrics();
        updateTextSizes();
        invalidate();
    }

    public void setBottomText2Size(float textSize) {
    	bottomText2Paint.setTextSize(textSize);
        updateTextMetrics();
        updateTextSizes();
        invalidate();
    }

    public void setBottomText1Color(int textColor) {
        bottomText1Paint.setColor(textColor);
        invalidate();
    }

    public void setBottomText2Color(int textColor) {
    	bottomText2Paint.setColor(textColor);
        invalidate();
    }

    public String getBottomText1() {
        return bottomText1;
    }

    public void setBottomText1(String newBottomText) {
        // Null or unchanged text returns early, so restoring or setting the same string skips the
        // metric update and the redraw.
        if (newBottomText == null || newBottomText.equals(bottomText1)) return;
        bottomText1 = newBottomText;
        updateTextMetrics();
        updateTextSizes();
        invalidate();
    }

    public String getBottomText2() {
        return bottomText2;
    }

    public void setBottomText2(String newBottomText) {
        if (newBottomText == null || newBottomText.equals(bottomText2)) return;
        bottomText2 = newBottomText;
        bottomText2 = newBottomText;
        updateTextMetrics();
        updateTextSizes();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // re-calculate height for both text items
        updateTextMetrics();

        // give remaining height to the circle
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Example: a 400 px height and a 74 px text block give the circle an exact 326 px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                heightSize - (int) textBlockHeight, MeasureSpec.EXACTLY));

        int heightSizeNew = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int widthSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The view then reports the full default size from the original specs, which leaves room
        // below the circle's height for the text block.
        setMeasuredDimension(widthSize,heightSizeNew);

        // recalculate
        updateTextSizes();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // textY is the first line's baseline. The second line moves down by the second paint's
        // top, which is negative, so a top of -20 shifts it 20 px.
        canvas.translate(textX, textY);
        canvas.drawText(bottomText1, 0, 0, bottomText1Paint);
        canvas.translate(0, -bottomText2Paint.getFontMetrics().top);
        canvas.drawText(bottomText2, 0, 0, bottomText2Paint);
        canvas.restore();
    }

    /**
     * With a measured height of 400, a block of 74 and a spacing of 30, the first baseline lands
     * at (400 - 74) / 2 + 30 = 193.
     */
    private void updateTextSizes() {
        // next line y is half remaining height, first two lines are font
        // metrics areas
        textY = (getMeasuredHeight() - textBlockHeight) /  2 + textSpacing;
    }

    private void updateTextMetrics() {
        // ensure text strings for all fields are non-null
        if (bottomText1 == null) bottomText1 = "";
        if (bottomText2 == null) bottomText2 = "";

        // starting position of primary text lines are baseline, calculate
        // based upon height of paint ascent and descent (ignored below baseline)
        // x-axis is simply centered on the composite string
        bottomText1Paint.setTextAlign(Paint.Align.CENTER);
        bottomText2Paint.setTextAlign(Paint.Align.CENTER);
        // Each line adds the distance from its baseline to its font top: tops of -24 and -20 with
        // 30 px spacing give 24 + 20 + 30 = 74.
        textBlockHeight = (- bottomText1Paint.getFontMetrics().top) +
                        (- bottomText2Paint.getFontMetrics().top) +
                        textSpacing;
    }



    private static final String STATE_KEY_PREFIX = DayNightCircleView.class.getSimpleName() + "_";
    private static final String KEY_SUPERSTATE = STATE_KEY_PREFIX + "superstate";
    private static final String KEY_CENTER_TEXT = STATE_KEY_PREFIX + "centertext";
    private static final String KEY_SECONDARY_TEXT = STATE_KEY_PREFIX + "secondarytext";
    
   @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state goes into the Bundle under its own key so it can be unwrapped on
        // restore.
        bundle.putParcelable(KEY_SUPERSTATE, super.onSaveInstanceState());
        bundle.putString(KEY_CENTER_TEXT, bottomText1);
        bundle.putString(KEY_SECONDARY_TEXT,bottomText2);
        return bundle;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Texts go through the setters, which skip null; the superclass then receives the state it
        // saved, not the Bundle. Any other state type is passed on unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            setBottomText1(bundle.getString(KEY_CENTER_TEXT));
            setBottomText2(bundle.getString(KEY_SECONDARY_TEXT));
            state = bundle.getParcelable(KEY_SUPERSTATE);

        }
        super.onRestoreInstanceState(state);
    }
}
