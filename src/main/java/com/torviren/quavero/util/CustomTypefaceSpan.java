/*
 * Span that draws and measures text with a given Typeface and fakes bold or italic when the text
 * already asked for a style the new typeface lacks. applyFont wraps a whole CharSequence in such a
 * span, taking the typeface from TypefaceCache.
 */
package com.torviren.quavero.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Typeface span that fakes the bold/italic styles the new typeface lacks.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    private static void applyTypeface(Paint paint, final Typeface tf) {
        final Typeface old = paint.getTypeface();
        final int oldStyle = old == null ? 0 : old.getStyle();
        // These are the styles the current typeface has but tf lacks. For example, old BOLD_ITALIC
        // and tf NORMAL give both, so bold is faked and the text is skewed by -0.25.
        final int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0)
            paint.setFakeBoldText(true);
        if ((fake & Typeface.ITALIC) != 0)
            paint.setTextSkewX(-0.25f);
        paint.setTypeface(tf);
    }

    public static CharSequence applyFont(Context context, CharSequence original, String typefaceName) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(original);
        // The empty family string does not matter for drawing, because both update methods set the
        // typeface directly.
        builder.setSpan(new CustomTypefaceSpan("",
                        TypefaceCache.getTypeface(context, typefaceName)),
                0, original.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
