/*
 * Shows an avatar inside the ring drawn by HoloCircularProgressBar and serves as a Picasso Target.
 * While a load is pending or after it fails, it draws a CirclePlaceholderDrawable; after a load it
 * draws the bitmap, clipped to a circle by default. The image square is resized from the ring
 * radius on every measure. Touches go to a gesture detector whose listener animates taps and then
 * calls the stored click listener.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torviren.quavero.R;
import com.torviren.quavero.summary.HoloCircularProgressBar;
import com.torviren.quavero.util.CircularBitmapDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * View for displaying an avatar contained in a circle
 */
public class UserImageCircle extends HoloCircularProgressBar implements Target {

    /**
     * Kept here rather than handed to View; UserImageAnimatorListener reads it when the tap
     * animation ends or is cancelled.
     */
    View.OnClickListener clickListener;
    // Whether to clip the bitmap to a circle (default true)
    private boolean doRound = true;
    private Drawable normalDrawable;
    private Drawable placeholderDrawable;
    private GestureDetectorCompat gestureDetector;
    /**
     * Half the image size. Shifting the canvas back by it centers the image on the canvas origin.
     */
    private int drawOffset;
    private boolean showingPlaceholder;
    private Rect drawBounds;

    public UserImageCircle(Context context) {
        this(context, null);
    }

    public UserImageCircle(Context context, AttributeSet attrs) {
        // Falls back to the userImageCircleStyle theme attribute for default styling.
        this(context, attrs, R.attr.userImageCircleStyle);
    }

    public UserImageCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor no gesture detector is created.
        if (!this.isInEditMode()) {
            gestureDetector = new GestureDetectorCompat(this.getContext(), new UserImageGestureListener(this));
        }
        drawBounds = new Rect();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateDrawSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d;
        // The placeholder flag picks which drawable is shown; a null choice draws nothing beyond
        // the ring.
        if (!this.showingPlaceholder) {
            d = normalDrawable;
        } else {
            d = placeholderDrawable;
        }
        if (d != null) {
            canvas.save();
            canvas.translate(-drawOffset, -drawOffset);
            // Bounds are reapplied on every draw so the latest size from updateDrawSize takes
            // effect.
            d.setBounds(drawBounds);
            d.draw(canvas);
            canvas.restore();
        }
    }

    private void updateDrawSize() {
        final float strokeWidth = this.getCircleStrokeWidth();
        // The image takes 115% of the square inscribed in the circle when rounded, 85% otherwise
        final int size = (int) ((this.doRound ? 1.15f : 0.85f) * ((this.getRadius() - strokeWidth / 2f) * 1.41421f));
        drawOffset = (int) (size / 2f);
        drawBounds.set(0, 0, size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector, and its answer decides whether the event is
        // consumed.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * this method will be invoked when an image has been loaded
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // Passes true for animate, but setBitmap shows the bitmap without any animation.
        setBitmap(bitmap, loadedFrom, true);
    }

    public void setBitmap(Bitmap bitmap, Picasso.LoadedFrom loadedFrom, boolean animate) {
        this.showingPlaceholder = false;
        // The bitmap is wrapped according to doRound at load time; a later setDoRound changes only
        // the draw size, not this drawable.
        if (this.doRound) {
            normalDrawable = new CircularBitmapDrawable(bitmap, 0);
        } else {
            normalDrawable = new BitmapDrawable(getResources(), bitmap);
        }
        invalidate();
    }

    /**
     * @param round Whether the bitmap on display should be cropped to a circle.
     */
    public void setDoRound(boolean round) {
        // Only a real change recomputes the size.
        if (round != doRound) {
            doRound = round;
            updateDrawSize();
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // The placeholder is created once and reused for every later failure or pending load.
        if (placeholderDrawable == null) {
            placeholderDrawable = new CirclePlaceholderDrawable();
        }
        showingPlaceholder = true;
        invalidate();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        if (placeholderDrawable == null) {
            placeholderDrawable = new CirclePlaceholderDrawable();
        }
        showingPlaceholder = true;
        invalidate();
    }

}
