/*
 * TextView whose typeface is named by a styled attribute and loaded through TypefaceCache, falling
 * back to GOTHIC. Only the constructors that take attributes apply a font; the one-argument form
 * keeps the default typeface.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torviren.quavero.Styleable;
import com.torviren.quavero.util.TypefaceCache;

public class QuaveRoTextView extends TextView {
    private String fontName;
    private String fontExtension = ".ttf";

    public QuaveRoTextView(Context context) {
        super(context);
    }

    public QuaveRoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyledAttributes(context, attrs, 0);
    }

    public QuaveRoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadStyledAttributes(context, attrs, defStyle);
    }

    private void loadStyledAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.QuaveRoTextViewStyle);
        // Index 0 holds the font name without extension: a value of Name loads Name.ttf.
        fontName = a.getString(0);
        a.recycle();
        if (TextUtils.isEmpty(fontName)) fontName = "GOTHIC";
        if (!isInEditMode()) {
            setTypeface(TypefaceCache.getTypeface(getContext(), fontName + fontExtension));
        }
        // Makes the TextView save its text in instance state, so the text survives recreation.
        setFreezesText(true);
    }
}
