/*
 * Spinner subclass whose three constructors pass straight to Spinner. Its onDetachedFromWindow
 * override calls only the superclass method, so in the code here it behaves the same as a plain
 * Spinner.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class HidableSpinner extends Spinner {

    public HidableSpinner(Context context) {
        super(context);
    }

    public HidableSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HidableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
