package com.torviren.quavero.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.torviren.quavero.R;
import com.torviren.quavero.Styleable;
import com.torviren.quavero.summary.HoloCircularProgressBar;
import com.torviren.quavero.util.TypefaceCache;

/**
 * Circular progress view showing a primary and a secondary text in its center and an optional
 * text drawn along its boundary.
 */
public class DayNightCircleView extends HoloCircularProgressBar {

    /**
     * Keys for the Bundle built in onSaveInstanceState. Renaming one means state saved under the
     * old key reads back as missing on restore.
     */
    private static final String keyPrefix = DayNightCircleView.class.getSimpleName() + '_';

    private static final String keySuperstate = keyPrefix + "superstate";

    private static final String keyCenterText = keyPrefix + "centertext";

    private static final String keySecondaryText = keyPrefix + "secondarytext";

    private static final String keyBoundaryText = keyPrefix + "boundarytext";

    private static final String keyBoundaryDegree = keyPrefix + "boundaytextdegree";

    private static final String keyAlpha = keyPrefix + "alpha";

    int innerSize;

    String primaryCenterText;

    private Rect primaryTextBounds = new Rect();

    TextPaint primaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    String secondaryCenterText;

    private Rect secondaryTextBounds = new Rect();

    TextPaint secondaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private TextPaint boundaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private float centerTextRatio = 0.9f;

    private String boundaryText;

    private float boundaryTextAngle;

    private Path boundaryPath = new Path();

    private RectF boundaryRect = new RectF();

    /**
     * Starts at 0, so the boundary text is drawn fully transparent until setBoundaryAlpha raises
     * it.
     */
    private int boundaryAlpha = 0;

    private boolean boundaryTextEnabled;

    Rect primaryFitRect = new Rect();

    Rect secondaryFitRect = new Rect();

    private final TextFitter secondaryFitter = new SecondaryTextFitter(this);

    private final TextFitter primaryFitter = new PrimaryTextFitter(this);

    private float padding;

    private float boundaryTextPadding;

    private float offsetX;

    private float offsetY;

    private int squareSide;

    /**
     * Text size per text length, filled by the search and cleared on size change.
     * SparseIntArray.get returns 0 for a missing key, so a found size of 0 is searched again on
     * every call.
     */
    private SparseIntArray primarySizeCache = new SparseIntArray();

    private SparseIntArray secondarySizeCache = new SparseIntArray();

    /**
     * Creates the view without XML attributes.
     *
     * @param context the view's context
     */
    public DayNightCircleView(final Context context) {
        this(context, null);
    }

    /**
     * Constructor called by the layout inflater.
     *
     * @param context the view's context
     * @param attrs   XML attributes associated with the view
     */
    public DayNightCircleView(final Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dayNightCircleStyle);
    }

    /**
     * Constructor called by the layout inflater when the view has a specific style.
     *
     * @param context  the view's context
     * @param attrs    XML attributes associated with the view
     * @param defStyle style resource id
     */
    public DayNightCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Indexes 0 to 9 must follow the attribute order in Styleable.DayNightCircle. These
        // setters run before the first layout; onSizeChanged clears the caches and computes the
        // sizes again.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.DayNightCircle, defStyle, 0);
        setPrimaryCenterText(typedArray.getString(0));
        setPrimaryTextCenterColor(typedArray.getColor(2, 0xFF000000));
        setPrimaryCenterTextRatio(typedArray.getFloat(1, 0.9f));
        setSecondaryCenterText(typedArray.getString(3));
        setSecondaryTextCenterColor(typedArray.getColor(4, 0xFF000000));
        setBoundaryText(typedArray.getString(5));
        setBoundaryTextCenterColor(typedArray.getColor(6, 0xFF000000));
        setBoundaryTextAngle(typedArray.getFloat(7, 90));
        setBoundaryTextSize(typedArray.getDimension(8, 20.0f));
        setBoundaryTextEnabled(typedArray.getBoolean(9, true));
        typedArray.recycle();
        // Asset fonts are loaded only on a device; the layout editor keeps the default typeface.
        if (!isInEditMode()) {
            boundaryPaint.setTypeface(TypefaceCache.getTypeface(context, "GOTHICB.ttf"));
            primaryPaint.setTypeface(TypefaceCache.getTypeface(context, "GOTHIC.ttf"));
            secondaryPaint.setTypeface(TypefaceCache.getTypeface(context, "GOTHIC.ttf"));
        }
        // 4dp in pixels, e.g. 8px at density 2. This is the gap between the ring and the boundary
        // text.
        padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Draws the ring, then places the center texts and the boundary arc around (0, 0). That point
     * is the circle center once the offset translate and super.onDraw have run.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the arcs and ring from the base class
        canvas.translate(offsetX, offsetY);
        super.onDraw(canvas);
        // Draw the primary and secondary texts in the center
        canvas.save();
        // Move up to the top edge of the square inscribed in the circle; both y offsets below
        // count down from there. With radius 100, squareSide is 141, and at ratio 0.9 scaledSize
        // is 126.9. The primary baseline falls at 63.45 plus half its height, centring it in the
        // upper band. The secondary baseline falls at 126.9 plus its height.
        canvas.translate(0, -squareSide / 2);
        primaryPaint.setTextAlign(Paint.Align.CENTER);
        final float scaledSize = squareSide * centerTextRatio;
        final float primaryYOffset = scaledSize / 2.0f + primaryTextBounds.height() / 2.0f;
        // Never null here: the constructor runs the setter, which turns null into "".
        canvas.drawText(primaryCenterText, 0, primaryYOffset, primaryPaint);

        secondaryPaint.setTextAlign(Paint.Align.CENTER);
        final float secondaryYOffset = scaledSize + secondaryTextBounds.height();
        canvas.drawText(secondaryCenterText, 0, secondaryYOffset, secondaryPaint);
        // Undo the shift so the boundary arc is placed around the circle center.
        canvas.restore();
        // Draw the boundary text
        if (!isInEditMode() && boundaryTextEnabled) {
            boundaryPath.reset();
            // A 359° sweep clockwise from boundaryTextAngle. With Align.CENTER the text sits
            // around the middle of the path, about 180° on, so the default 90 (bottom) puts it at
            // the top.
            boundaryPath.addArc(boundaryRect, boundaryTextAngle, 359f);
            boundaryPaint.setAlpha(boundaryAlpha);
            canvas.drawTextOnPath(boundaryText, boundaryPath, 0, 0, boundaryPaint);
        }
    }

    /**
     * Sets the alpha component of the boundary text.
     *
     * @param alpha alpha component (between 0 and 255)
     */
    public void setBoundaryAlpha(int alpha) {
        // Redraws only when the value changes.
        if (boundaryAlpha != alpha) {
            boundaryAlpha = alpha;
            invalidate();
        }
    }

    /**
     * Returns the alpha component of the boundary text.
     *
     * @return alpha component of the boundary text
     */
    public int getBoundaryAlpha() {
        return boundaryAlpha;
    }

    /**
     * The base class measures the circle with boundaryTextPadding taken off both specs. This view
     * then keeps the full resolved width and adds the padding back to the height. Example: an
     * exact 300px width with 24px padding gives the base 276px. A 276×276 result becomes a 300×300
     * view with 12px offsets on each axis.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first: the spec sizes below depend on the current boundary font size and the
        // enabled flag.
        computeBoundaryPadding();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - (int) boundaryTextPadding;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec) -
                (int) boundaryTextPadding;
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, heightMode)
        );
        int superWidth = getMeasuredWidth();
        int superHeight = getMeasuredHeight();
        setMeasuredDimension(
                resolveSize(
                        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                        widthMeasureSpec
                ),
                (int) boundaryTextPadding + superHeight
        );
        offsetX = (getMeasuredWidth() - superWidth) / 2.0f;
        offsetY = (getMeasuredHeight() - superHeight) / 2.0f;
    }

    private void computeBoundaryPadding() {
        if (boundaryTextEnabled) {
            boundaryPaint.setTextAlign(Paint.Align.CENTER);
            // Room for the tallest glyph above the baseline plus a padding gap on each side. For
            // example, top -18px with padding 8px gives 34px.
            boundaryTextPadding = Math.abs(boundaryPaint.getFontMetrics().top) + padding * 2.0f;
        } else {
            boundaryTextPadding = 0f;
        }
    }

    /**
     * The flag is read at the next onMeasure and onDraw; this setter schedules neither.
     */
    public void setBoundaryTextEnabled(boolean enabled) {
        boundaryTextEnabled = enabled;
    }

    /**
     * squareSide is the side of the square inscribed in the circle, radius × √2. With radius 100
     * and ratio 0.9, that gives squareSide 141 and innerSize 98. The primary fit rect is then
     * 98×88 and the secondary one 98×9.
     */
    private void updateDimensions() {
        // round to lowest pixel
        squareSide = (int) (getRadius() * 1.41421f);
        // round to lowest pixel
        innerSize = (int) (squareSide * 0.7f);
        primaryFitRect.set(0, 0, innerSize, (int) (innerSize * centerTextRatio));
        secondaryFitRect.set(0, 0, innerSize, (int) (innerSize * (1 - centerTextRatio)));
        // The boundary arc runs padding beyond the ring's outer edge (radius plus half the
        // stroke).
        final float dist = getRadius() + getCircleStrokeWidth() / 2.0f + padding;
        boundaryRect.set(-dist, -dist, dist, dist);
        boundaryPaint.setTextAlign(Paint.Align.CENTER);
        updatePrimaryTextSize();
        updateSecondaryTextSize();
    }

    private void updatePrimaryTextSize() {
        // Searches sizes 20 to innerSize*2 - 1. With innerSize 10 or less that range is empty and
        // the size becomes 0.
        final int textSize = primaryTextSize(20, innerSize * 2,
                0, primaryFitter, primaryFitRect);
        primaryPaint.setTextSize(textSize);
        if (!TextUtils.isEmpty(primaryCenterText)) {
            // Re-measure at the chosen size. The search leaves bounds from the last size it tried,
            // and a cache hit measures nothing.
            primaryPaint.getTextBounds(primaryCenterText, 0, primaryCenterText.length(), primaryTextBounds);
        }
    }

    private void updateSecondaryTextSize() {
        final int secondaryTextSize = secondaryTextSize(20, innerSize * 2, 0, secondaryFitter, secondaryFitRect);
        secondaryPaint.setTextSize(secondaryTextSize);
        if (!TextUtils.isEmpty(secondaryCenterText)) {
            secondaryPaint.getTextBounds(secondaryCenterText, 0, secondaryCenterText.length(), secondaryTextBounds);
        }
    }

    /**
     * Returns 0 for empty text or a fit rect with no width, as before the first layout. The cache
     * is keyed by length alone, so "12:00" and "88:88" share one size until the next size change.
     */
    public int cachedPrimaryTextSize(
            final int minTextSize,
            final int maxTextSize,
            final int step,
            final TextFitter fitter,
            final Rect target,
            final String text) {
        final int len = text == null ? 0 : text.length();
        if (len == 0 || target.width() == 0) {
            return 0;
        }
        // try cached result
        int result = primarySizeCache.get(len);
        if (result == 0) {
            result = binarySearchTextSize(minTextSize, maxTextSize, step, fitter, target, primaryTextBounds);
            primarySizeCache.put(len, result);
        }
        return result;
    }

    /**
     * Returns biggest text size which fits within the target rectangle size.
     *
     * @param minTextSize the lowest measurable text size
     * @param maxTextSize the biggest measurable text size
     * @param step        step between measures
     * @param fitter      the {@link TextFitter} which evaluates measures
     * @param target      the target rectangle size
     * @return the biggest measured text size fitting the target rectangle size
     */
    public int primaryTextSize(
            final int minTextSize,
            final int maxTextSize,
            final int step,
            final TextFitter fitter,
            final Rect target) {
        return cachedPrimaryTextSize(minTextSize, maxTextSize, step, fitter, target, primaryCenterText);
    }

    /**
     * Returns biggest text size which fits within the target rectangle size.
     *
     * @param minTextSize the lowest measurable text size
     * @param maxTextSize the biggest measurable text size
     * @param step        step between measures
     * @param fitter      the {@link TextFitter} which evaluates measures
     * @param target      the target rectangle size
     * @return the biggest measured text size fitting the target rectangle size
     */
    public int secondaryTextSize(
            final int minTextSize,
            final int maxTextSize,
            final int step,
            final TextFitter fitter,
            final Rect target) {
        // Same rules as cachedPrimaryTextSize, with its own cache for the secondary text.
        final int len = secondaryCenterText == null ? 0 : secondaryCenterText.length();
        if (len == 0 || target.width() == 0) {
            return 0;
        }
        // try cached result
        int result = secondarySizeCache.get(len);
        if (result == 0) {
            result = binarySearchTextSize(minTextSize, maxTextSize, step, fitter, target, secondaryTextBounds);
            secondarySizeCache.put(len, result);
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached sizes belong to the old fit rectangles, so the caches are cleared before
        // updateDimensions measures again.
        if (w != oldw || h != oldh) {
            clearSizeCaches();
            updateDimensions();
            onSizeUpdated(3);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void onSizeUpdated(int w) {
        // Nothing to do here
    }

    /**
     * Clears auto-size text caches.
     */
    private void clearSizeCaches() {
        primarySizeCache.clear();
        secondarySizeCache.clear();
    }

    /**
     * Binary-searches the text size range for a size which fits into target.
     *
     * @param minTextSize the lowest measurable text size
     * @param maxTextSize the biggest measurable text size
     * @param step        step between measures
     * @param fitter      the {@link TextFitter} which evaluates measures
     * @param target      the target rectangle size
     * @param textBounds  receives the measured text bounds
     * @return the biggest measured text size found to fit, or the last measured size on an exact fit
     */
    public int binarySearchTextSize(
            final int minTextSize,
            final int maxTextSize,
            final int step,
            final TextFitter fitter,
            final Rect target,
            Rect textBounds) {
        // Tries minTextSize to maxTextSize - 1. If that range is empty, nothing is measured and 0
        // is returned.
        int lowerBound = minTextSize;
        int higherBound = maxTextSize - 1;
        int testSize = 0;
        while (lowerBound <= higherBound) {
            // >>> 1 halves the sum as unsigned, so the midpoint stays non-negative even if the int
            // sum overflows.
            testSize = lowerBound + higherBound >>> 1;
            // The fitter writes the measured bounds into textBounds, which is one of this view's
            // own fields.
            int results = fitter.measure(testSize, target, textBounds);
            if (results < 0) {
                lowerBound = testSize + 1;
            } else if (results > 0) {
                testSize = higherBound = testSize - 1;
            } else {
                break;
            }
        }
        return testSize;
    }

    /**
     * Sets the share of the inner square's height given to the primary text; the secondary text
     * gets the rest. A value outside 0 to 1 makes one fit rect's height negative.
     */
    private void setPrimaryCenterTextRatio(float centerTextRatio) {
        this.centerTextRatio = centerTextRatio;
        updateDimensions();
        invalidate();
    }

    /**
     * Sets the color of the primary text in the center of the circle.
     *
     * @param color color of the primary text in the center of the circle
     */
    public void setPrimaryTextCenterColor(int color) {
        primaryPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the color of the secondary text in the center of the circle.
     *
     * @param color color of the secondary text in the center of the circle
     */
    public void setSecondaryTextCenterColor(int color) {
        secondaryPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the color of the boundary text.
     *
     * @param color color of the boundary text
     */
    public void setBoundaryTextCenterColor(int color) {
        boundaryPaint.setColor(color);
        invalidate();
    }

    /**
     * Returns angle of the boundary text.
     *
     * @return angle of the boundary text
     */
    public float getBoundaryTextAngle() {
        return boundaryTextAngle;
    }

    /**
     * Sets the angle of the boundary text.
     *
     * @param boundaryTextAngle angle of the boundary text
     */
    public void setBoundaryTextAngle(float boundaryTextAngle) {
        if (this.boundaryTextAngle != boundaryTextAngle) {
            this.boundaryTextAngle = boundaryTextAngle;
            invalidate();
        }
    }

    public String getPrimaryCenterText() {
        return primaryCenterText;
    }

    /**
     * Sets the primary text in the center of the circle.
     *
     * @param primaryCenterText primary text of the circle
     */
    public void setPrimaryCenterText(String primaryCenterText) {
        if (primaryCenterText == null) {
            primaryCenterText = "";
        }
        if (!primaryCenterText.equals(this.primaryCenterText)) {
            // Text size depends only on length (see the caches), so a same-length change only
            // redraws.
            final boolean needMeasure = this.primaryCenterText == null || primaryCenterText.length() != this.primaryCenterText.length();
            this.primaryCenterText = primaryCenterText;
            if (needMeasure) {
                updatePrimaryTextSize();
            }
            invalidate();
        }
    }

    public String getSecondaryCenterText() {
        return secondaryCenterText;
    }

    /**
     * Sets the size of the boundary text.
     *
     * @param size size of the boundary text
     */
    private void setBoundaryTextSize(float size) {
        boundaryPaint.setTextSize(size);
        invalidate();
    }

    /**
     * Sets the secondary text in the center of the circle.
     *
     * @param secondaryCenterText secondary text in the center of the circle
     */
    public void setSecondaryCenterText(String secondaryCenterText) {
        if (secondaryCenterText == null) {
            secondaryCenterText = "";
        }
        if (!secondaryCenterText.equals(this.secondaryCenterText)) {
            // As for the primary text, only a length change measures again.
            final boolean needMeasure = this.secondaryCenterText == null || secondaryCenterText.length() != this.secondaryCenterText.length();
            this.secondaryCenterText = secondaryCenterText;
            if (needMeasure) {
                updateSecondaryTextSize();
            }
            invalidate();
        }
    }

    public String getBoundaryText() {
        return boundaryText;
    }

    /**
     * Sets the boundary text.
     *
     * @param boundaryText boundary text
     */
    public void setBoundaryText(String boundaryText) {
        // Null is stored as "", so drawTextOnPath always gets a string.
        if (boundaryText == null) {
            boundaryText = "";
        }
        if (!boundaryText.equals(this.boundaryText)) {
            this.boundaryText = boundaryText;
            updateDimensions();
            invalidate();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Base state goes under its own key so restore can hand it back unchanged.
        bundle.putParcelable(keySuperstate, super.onSaveInstanceState());
        bundle.putString(keyCenterText, primaryCenterText);
        bundle.putString(keySecondaryText, secondaryCenterText);
        bundle.putString(keyBoundaryText, boundaryText);
        bundle.putFloat(keyBoundaryDegree, boundaryTextAngle);
        bundle.putInt(keyAlpha, boundaryAlpha);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Missing keys read as null, 0 or 0f; the setters turn null text into "".
            setPrimaryCenterText(bundle.getString(keyCenterText));
            setSecondaryCenterText(bundle.getString(keySecondaryText));
            setBoundaryText(bundle.getString(keyBoundaryText));
            setBoundaryTextAngle(bundle.getFloat(keyBoundaryDegree));
            setBoundaryAlpha(bundle.getInt(keyAlpha));
            super.onRestoreInstanceState(bundle.getParcelable(keySuperstate));
        } else {
            // State not built by this class goes to the base unchanged.
            super.onRestoreInstanceState(state);
        }
    }
}
