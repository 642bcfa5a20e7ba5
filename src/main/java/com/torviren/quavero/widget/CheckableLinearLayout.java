/*
 * Shows a checked state by background colour: the selector colour when checked, transparent
 * otherwise. setChecked and toggle both go through updateCheckedState, which stores the flag and
 * repaints.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.torviren.quavero.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private boolean checked;

    /**
     * Both constructors clear the will-not-draw flag so the layout's own draw pass is not skipped.
     */
    public CheckableLinearLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateCheckedState(this.checked);
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        // updateCheckedState writes the flag itself, so toggle needs no separate assignment.
        updateCheckedState(!checked);
    }

    @SuppressWarnings("deprecation")
    private void updateCheckedState(boolean check) {
        if (check) {
            this.checked = true;
            setBackgroundColor(getResources().getColor(R.color.selector_color));
        } else {
            this.checked = false;
            setBackgroundColor(Color.TRANSPARENT);
        }
        invalidate();
    }
}
