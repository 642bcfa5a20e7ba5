/*
 * View that serves as a Picasso Target and shows the loaded image as its background through
 * CircularBitmapDrawable. While loading and after a failure it shows a CirclePlaceholderDrawable
 * instead. The placeholder is made once and reused for both cases.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torviren.quavero.util.CircularBitmapDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class RoundImageView extends View implements Target {

    private Drawable roundedBackground;

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
    	// The placeholder stays cached in roundedBackground, so a later failed or new load shows
    	// the same instance again.
    	setBackgroundDrawable(new CircularBitmapDrawable(bitmap, 0));
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        if (roundedBackground == null) {
            roundedBackground = new CirclePlaceholderDrawable();
        }
        setBackgroundDrawable(roundedBackground);
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        if (roundedBackground == null) {
            roundedBackground = new CirclePlaceholderDrawable();
        }
        setBackgroundDrawable(roundedBackground);
    }
}
