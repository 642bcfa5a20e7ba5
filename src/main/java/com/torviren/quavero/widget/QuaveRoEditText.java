/*
 * EditText that sets its typeface to the GOTHIC.ttf font from TypefaceCache in every constructor,
 * skipping the lookup in edit mode.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.torviren.quavero.util.TypefaceCache;

public class QuaveRoEditText extends EditText {
   
    private String fontName;
    private String fontExtension = ".ttf";


    public QuaveRoEditText(Context context) {
        super(context,null);
        applyFont();
    }

    public QuaveRoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public QuaveRoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * fontName is never assigned before this point, so it always falls back to GOTHIC. Field
     * initializers have already run, so fontExtension holds .ttf.
     */
    private void applyFont() {
        if (TextUtils.isEmpty(fontName)) fontName = "GOTHIC";
        if (!isInEditMode()) {
            setTypeface(TypefaceCache.getTypeface(getContext(), fontName+fontExtension));
        }
    }	
}
