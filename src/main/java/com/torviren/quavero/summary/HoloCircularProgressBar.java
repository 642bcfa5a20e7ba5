/*
 * Draws a ring of three arcs running clockwise from the top: a first progress segment, a second
 * segment and a light gray remainder, each sized as a fraction of 360 degrees. The constructor
 * reads styled attributes for the colors, starting progress, stroke width and gravity. onMeasure
 * then fixes the square size, radius, center and the small marker angle that onDraw uses.
 * setProgressPair is the one path that changes the fractions, derives the remainder and requests a
 * redraw, and both setProgress and state restore go through it.
 */
package com.torviren.quavero.summary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.torviren.quavero.R;
import com.torviren.quavero.Styleable;

/**
 * Circular progress bar drawing two progress segments followed by a
 * background segment.
 */
public class HoloCircularProgressBar extends View {

    /**
     * True only while the constructor runs, so progress set from attributes updates the fields
     * without calling invalidate.
     */
    private boolean constructing;
    private float radius;
    private final int gravity;
    private float centerX;
    private float centerY;
    private int wheelSize;
    private int progressColor, backgroundColor;

    private int markerColor;

    /**
     * Initialised while wheelSize is still 0; the constructor later replaces it with twice the
     * stroke width.
     */
    private int wheelPadding = wheelSize;

    private final Paint progressPaint;
    private final Paint backgroundPaint;

    final RectF bounds;

    /**
     * Square box for the ring, centered on the origin, because onDraw translates the canvas to the
     * center before drawing.
     */
    private final RectF arcBounds = new RectF();

    private float progress1 = 0;
    private float progress2 = 0;
    /**
     * Fraction of the ring left after both segments, kept equal to 1 - progress1 - progress2 by
     * setProgressPair.
     */
    private float progressBackground = 1;

    /**
     * Marker width in pixels: 2dp converted with the display density, for example 4px at density
     * 2.
     */
    private float strokeSpacing;
    /**
     * strokeSpacing expressed as a sweep angle in degrees at the current radius, recomputed on
     * each measure.
     */
    private float strokeAngle;

    /**
     * Degrees in one radian (180 divided by pi), used to turn the marker's arc length into a sweep
     * angle.
     */
    private final float degreesPerRadian = 57.29578F;

    private int offsetX = 0;
    private int offsetY = 0;

    public HoloCircularProgressBar(Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(Context context, AttributeSet ats) {
        this(context, ats, R.attr.circularProgressBarStyle);
    }

    public HoloCircularProgressBar(Context context, AttributeSet ats, int defaultStyle) {
        super(context, ats, defaultStyle);

        this.wheelSize = 10;

        this.constructing = true;

        this.markerColor = Color.WHITE;

        this.bounds = new RectF();

        // Attributes are read by fixed index: 4 and 5 give the two segment colors, 2 the starting
        // progress, 1 the stroke width and 0 the gravity.
        TypedArray values = context.obtainStyledAttributes(ats, Styleable.HoloCircularProgressBar, defaultStyle, 0);

        this.setProgressColor(values.getColor(4, Color.CYAN));
        this.setProgressBackgroundColor(values.getColor(5, Color.MAGENTA));
        // Progress fields start at 0, so setProgressPair(0, 0) changes nothing and the background
        // stays 1; setProgress(p) gives (p, 1 - p) and a background of 0.
        if (values.getFloat(2, 0) == 0) {
            this.setProgressPair(0, 0);
        } else {
            this.setProgress(values.getFloat(2, 0));
        }
        this.setWheelSize((int) values.getDimension(1, 10));
        this.gravity = values.getInt(0, Gravity.CENTER_HORIZONTAL);

        values.recycle();

        // The ring is inset by twice the stroke width; this must follow setWheelSize so that it
        // uses the styled width.
        this.wheelPadding = this.wheelSize * 2;

        // Shared by both progress segments and the remainder; onDraw sets its color before each
        // arc.
        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint.setColor(this.progressColor);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(this.wheelSize);

        // Draws the marker arc, in markerColor, at the start of each progress segment.
        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.backgroundPaint.setColor(this.markerColor);
        this.backgroundPaint.setStyle(Paint.Style.STROKE);
        this.backgroundPaint.setStrokeWidth(this.wheelSize);

        strokeSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
                .getDisplayMetrics());

        // From here on, any progress change triggers a redraw.
        this.constructing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the ring's center so that arcBounds, which is centered at 0,0, lands
        // in place.
        canvas.translate(centerX, centerY);

        // Each arc starts where the previous one stopped, beginning at 270 degrees, the top of the
        // circle, and running clockwise. Example: progress1 0.25 and progress2 0.5 give 90 and 180
        // degrees, so the second segment starts at 360 and the gray remainder covers the last 90.
        float currentRotation1 = getCurrentRotation1();
        if (currentRotation1 > 0) {
            progressPaint.setColor(progressColor);
            drawArc(canvas, progressPaint, 270, currentRotation1, true);
        }

        float currentRotation2 = getCurrentRotation2();
        if (currentRotation2 > 0) {
            progressPaint.setColor(backgroundColor);
            drawArc(canvas, progressPaint, 270 + currentRotation1, currentRotation2, true);
        }

        // The remainder is drawn without a marker, so markers appear only at the starts of the two
        // progress segments.
        float progressBackground = getBackgroundProgressRotation();
        if (progressBackground > 0) {
            progressPaint.setColor(Color.LTGRAY);
            drawArc(canvas, progressPaint, 270 + currentRotation1 + currentRotation2, progressBackground, false);
        }

    }

    private void drawArc(Canvas canvas, Paint paint, float offset, float angle,
                         boolean drawMarker) {
        // The marker takes the first strokeAngle degrees of the segment, and the segment is
        // shortened by the same amount, so the total sweep is unchanged.
        if (drawMarker) {
            canvas.drawArc(arcBounds, offset, strokeAngle, false, backgroundPaint);
            offset += strokeAngle;
            angle -= strokeAngle;
        }
        canvas.drawArc(arcBounds, offset, angle, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int vals[] = new int[2];
        vals[0] = MeasureSpec.getSize(widthMeasureSpec);
        vals[1] = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the smaller resolved side, so the view is always square.
        int size = Math.min(resolveSize(vals[0], widthMeasureSpec),
                resolveSize(vals[1], heightMeasureSpec));
        this.setMeasuredDimension(size, size);
        final float halfWidth = size * 0.5f;
        // Example: a size of 200 with wheelSize 10 gives a padding of 20 and a radius of 80.
        this.radius = halfWidth - this.wheelPadding;
        this.arcBounds.set(-this.radius, -this.radius, this.radius, this.radius);
        // With a zero width and height every branch yields 0, so the center is simply half the
        // size.
        this.updateGravityOffset(0, 0);
        this.centerX = halfWidth + this.offsetX;
        this.centerY = halfWidth + this.offsetY;
        if (this.strokeSpacing != 0) {
            // Arc length divided by radius gives radians, and multiplying by degreesPerRadian
            // gives degrees: a 4px marker at radius 80 is 0.05 rad, about 2.86 degrees.
            this.strokeAngle = (strokeSpacing / this.radius) * degreesPerRadian;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Only the two progress values are read back; setProgressPair recomputes the remainder
            // and, since construction is over, invalidates.
            this.setProgressPair(bundle.getFloat("progress1"),bundle.getFloat("progress2"));
            // The view's own framework state is nested under saved_state and handed back to View.
            super.onRestoreInstanceState(bundle.getParcelable("saved_state"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps View's state in a Bundle alongside the progress fractions, under the keys that
        // onRestoreInstanceState reads.
        Bundle state = new Bundle();
        state.putParcelable("saved_state", super.onSaveInstanceState());
        state.putFloat("progress1", progress1);
        state.putFloat("progress2", progress2);
        state.putFloat("progressbackground", progressBackground);
        return state;
    }

    @SuppressLint("NewApi")
    private void updateGravityOffset(int viewWidth, int viewHeight) {
        int absGravity;
        // From JELLY_BEAN on, relative gravity such as START is resolved against the layout
        // direction; older versions use the raw value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int layoutDirection = this.getLayoutDirection();
            absGravity = Gravity.getAbsoluteGravity(this.gravity, layoutDirection);
        } else {
            absGravity = this.gravity;
        }
        // Left and top pin the ring at 0, right and bottom shift it by the full size, and anything
        // else, including center, shifts it by half.
        switch (absGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                this.offsetX = 0;
                break;
            case Gravity.RIGHT:
                this.offsetX = viewWidth;
                break;
            case Gravity.CENTER_HORIZONTAL:
            default:
                this.offsetX = viewWidth / 2;
        }
        switch (absGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                this.offsetY = 0;
                break;
            case Gravity.BOTTOM:
                this.offsetY = viewHeight;
                break;
            case Gravity.CENTER_VERTICAL:
            default:
                this.offsetY = viewHeight / 2;
        }
    }

    private float getCurrentRotation1() {
        // Converts a fraction to degrees: 0.5 becomes 180.
        return 360 * progress1;
    }

    private float getCurrentRotation2() {
        return 360 * progress2;
    }

    private float getBackgroundProgressRotation() {
        return 360 * progressBackground;
    }

    protected float getCircleStrokeWidth() {
        return this.wheelSize;
    }

    protected float getRadius() {
        return this.radius;
    }

    private void setProgressBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    private void setProgressColor(int color) {
        this.progressColor = color;
    }

    private void setWheelSize(int dimension) {
        this.wheelSize = dimension;
    }

    public float getProgress() {
        return this.progress1;
    }

    public float getProgress2() {
        return this.progress2;
    }

    public int getProgressColor() {
        return this.progressColor;
    }

    /**
     * <p>Set the progress to a specific value,
     * the bar will be set instantly to that value</p>
     *
     * @param percent the progress between 0 and 100
     */
    public void setProgressPercent(float percent) {
        // Example: 40 becomes 0.4, which gives segments of 0.4 and 0.6.
        setProgress(percent / 100);
    }

    public float getProgressPercent() {
        return getProgress() * 100;
    }

    /**
     * <p>Set the progress to a specific value,
     * the bar will be set instantly to that value</p>
     *
     * @param progress the progress between 0 and 1
     */
    public void setProgress(float progress) {
        // Fills the whole ring with the two segments: 0.3 gives a first segment of 0.3, a second
        // of 0.7 and an empty remainder.
        setProgressPair(progress,1-progress);
    }

    public void setProgressPair(float pair1, float pair2) {
        // Values above 1 wrap to their fractional part, so 1.25 becomes 0.25; exactly 1 and
        // negative values pass through unchanged.
        if (pair1 > 1.0f) {
            pair1 %= 1.0f;
        }
        if (pair2 > 1.0f) {
            pair2 %= 1.0f;
        }

        // When both values change by less than 0.00001, the method returns early and skips the
        // redraw.
        if(Math.abs(this.progress1 - pair1) <0.00001f && Math.abs(this.progress2 - pair2) <0.00001f){
            // no need to update
            return;
        }
        this.progress1 = pair1;
        this.progress2 = pair2;
        // Example: 0.25 and 0.5 leave 0.25; if the sum is negative, the remainder exceeds 1 and is
        // wrapped in the same way.
        this.progressBackground = 1 - this.progress1 - this.progress2;
        if(this.progressBackground>1){
            this.progressBackground %= 1;
        }
        if (this.constructing == false) {
            this.invalidate();
        }
    }
}
