/*
 * RadioButton that applies the GOTHIC.ttf typeface from TypefaceCache in each constructor, so
 * every instance shares the same font.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.torviren.quavero.util.TypefaceCache;

public class QuaveRoRadio extends RadioButton {

    private String fontName;
    private String fontExtension = ".ttf";

    public QuaveRoRadio(Context context) {
        super(context, null);
        applyFont(context);
    }

    public QuaveRoRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public QuaveRoRadio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    /**
     * Field initializers run after the superclass constructor and before this call, so
     * fontExtension is .ttf here while fontName is still null and takes GOTHIC. Edit mode skips
     * the font load.
     */
    private void applyFont(Context context) {
        if (TextUtils.isEmpty(fontName)) fontName = "GOTHIC";
        if (!isInEditMode()) {
            Typeface roboto = TypefaceCache.getTypeface(getContext(), fontName+fontExtension);
            setTypeface(roboto);
        }
    }
}
