package com.torviren.quavero.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.torviren.quavero.Styleable;
import com.torviren.quavero.util.TypefaceCache;

public class AutoResizeSingleLineTextView extends TextView {
    /**
     * Flag for text and/or size changes to force a resize.
     */
    boolean needsResize;
    RectF bounds = new RectF();
    TextPaint sizingPaint;
    /**
     * Maximum text size for this text view.
     */
    float maxTextSize;
    private int precision;
    private String fontName;
    private RectF availableSpace = new RectF();
    private SparseIntArray textSizeCache = new SparseIntArray();
    private final TextFitCheckerF sizeTester = new AutoResizeTextSizer(this);

    public AutoResizeSingleLineTextView(Context context) {
        super(context);
        init();
    }

    /**
     * The attribute constructors call readAttributes instead of init. Without a font attribute the
     * typeface falls back to GOTHIC.ttf.
     */
    public AutoResizeSingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public AutoResizeSingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void init() {
        // 5 sp converted to pixels, for example 10 px at a scaled density of 2.
        precision = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources()
                .getDisplayMetrics());
        if (!isInEditMode()) {
            setTypeface(TypefaceCache.getTypeface(getContext(), "GOTHIC.ttf"));
            setIncludeFontPadding(false);
            setPadding(0, 0, 0, 0);
            ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new AutoResizeLayoutListener(this));
        }
        //Cache the TextPaint instance so we can re-use it when we need it
        sizingPaint = new TextPaint(getPaint());
        if (!isInEditMode()) {
            sizingPaint.setTypeface(TypefaceCache.getTypeface(getContext(), "GOTHIC.ttf"));
        }
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                Styleable.QuaveRoTextViewStyle);
        fontName = typedArray.getString(0);
        typedArray.recycle();
        // Check if the font string is null or empty and set a default value
        if (TextUtils.isEmpty(fontName)) {
            fontName = "GOTHIC";
        }
        precision = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources()
                .getDisplayMetrics());
        if (!isInEditMode()) {
            setTypeface(TypefaceCache.getTypeface(getContext(), fontName + ".ttf"));
            setIncludeFontPadding(false);
            setPadding(0, 0, 0, 0);
            ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new AutoResizeLayoutWatcher(this));
        }
        //Cache the TextPaint instance so we can re-use it when we need it
        sizingPaint = new TextPaint(getPaint());
        if (!isInEditMode()) {
            sizingPaint.setTypeface(TypefaceCache.getTypeface(getContext(), fontName + ".ttf"));
        }
    }

    /**
     * Resize the text size with default width and height
     *
     * @param text
     */
    void resizeText(String text) {
        if (needsResize || isInEditMode()) {
            // Field initializers run only after the TextView constructor returns, so onTextChanged
            // can reach here while availableSpace is still null; needsResize is false then, so
            // only edit mode gets this far.
            if (availableSpace != null) {
                int heightLimit = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
                int widthLimit = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                // Left and top keep their initial 0, so right and bottom act as the available
                // width and height.
                availableSpace.right = widthLimit;
                availableSpace.bottom = heightLimit;

                if (!isInEditMode()) {
                    // Sizes are whole pixels. The design-time preview uses a fixed 20..350 range.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeFor(20, (int) maxTextSize,
                            precision, sizeTester, availableSpace));
                } else {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeFor(20, 350,
                            precision, sizeTester, availableSpace));
                }
            }
        }
    }

    /**
     * Get most appropriate text size for the width and height
     *
     * @param start       Lowest possible size for the text
     * @param end         Highest possible size for the text
     * @param size        Desired size for the text
     * @param textFitterF Text size tester
     * @param availableSpace
     * @return Suggested text size
     */

    public int textSizeFor(int start, int end, int size, TextFitCheckerF textFitterF,
                           RectF availableSpace) {
        int result;
        int textLength = getText().toString() == null ? 0 : getText().toString().length();
        // The cache is keyed by text length only, so any two texts of equal length share one size
        // until onSizeChanged clears it. SparseIntArray returns 0 for a missing key, so a stored
        // size of 0 is searched again every time.
        result = textSizeCache.get(textLength);
        if (result == 0) {
            result = searchTextSize(start, end, size, textFitterF, availableSpace);
            textSizeCache.put(textLength, result);
        }
        return result;
    }

    /**
     * Binary search for most appropriate text size for the width and height
     *
     * @param start       Lowest possible size for the text
     * @param end         Highest possible size for the text
     * @param size        Desired size for the text
     * @param textFitterF Text size tester
     * @param availableSpace
     * @return Suggested text size
     */
    public int searchTextSize(int start, int end, final int size, final TextFitCheckerF textFitterF,
                              final RectF availableSpace) {
        int txtLow = start;
        // The end bound is exclusive. For 20 and 350 the sizes tried lie in 20..349, and the first
        // probe is (20 + 349) >>> 1 = 184.
        int txtHigh = end - 1;
        int txtBest = txtLow;
        while (txtLow <= txtHigh) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            final int txtMid = (txtLow + txtHigh) >>> 1;
            final int fitsResult = textFitterF.fitsBoundsF(txtMid, availableSpace);

            // A negative result means the text fits at txtMid, so larger sizes are tried; a
            // positive result means it overflows, so only smaller ones remain; zero is taken as an
            // exact fit.
            if (fitsResult < 0) {
                txtBest = txtMid;
                txtLow = txtMid + 1;
            } else if (fitsResult > 0) {
                txtHigh = txtMid - 1;
            } else {
                return txtMid;
            }
        }
        return txtBest;
    }

    /**
     * When text changes, resize it to fit.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        resizeText(text.toString());
    }

    /**
     * Clears the cached text sizes and resizes the text when the view's dimensions change.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Cached sizes depend on the old bounds, so they are dropped before any new search.
        textSizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real change of width or height triggers a resize.
        if (w != oldw || h != oldh)
            resizeText(getText().toString());
    }
}
