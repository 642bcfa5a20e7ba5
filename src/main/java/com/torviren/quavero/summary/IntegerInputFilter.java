/*
 * Validates a whole-number entry, at most getMaxValue, in an editable field and converts between
 * stored hundredths and integer display text. filterInput trims one trailing digit when the value
 * is too large, clears text that does not parse, and plays the animation on target whenever it
 * changed the text; validate simply delegates to it.
 */
package com.torviren.quavero.summary;

import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;

import com.torviren.quavero.database.TariffsTable;

public class IntegerInputFilter implements NumericInput {

    private Animation animation;

    public IntegerInputFilter(Animation animation) {
        this.animation = animation;
    }

    @Override
    public String toDisplay(int hundredths) {
        return Integer.toString(fromStored(hundredths));
    }

    public Integer filterInput(Editable s, View target) {
        boolean disableEditText = false;
        int value = 0;
        try {
            if (s.length() > 0) {
                value = Integer.parseInt(s.toString());
                if (value > getMaxValue()) {
                    disableEditText = true;
                    // Drops the last digit and reparses, e.g. "50001" becomes "5000".
                    s.delete(s.length() - 1, s.length());
                    value = Integer.parseInt(s.toString());
                }
            }
        } catch (Exception e) {
            value = 0;
            e.printStackTrace();
            try {
                // Text that does not parse, such as a number too large for an int, is cleared and
                // 0 is returned.
                s.clear();
            } catch (Exception clearException) {
                clearException.printStackTrace();
            }
            disableEditText = true;
        }
        if (disableEditText) {
            target.startAnimation(animation);
        }
        return value;
    }

    @Override
    public Number validate(Editable s, View target) {
        return filterInput(s, target);
    }

    @Override
    public boolean isIntegerInput() {
        return true;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public int getMaxValue() {
        return 5000;
    }

    public Integer fromStored(int hundreths) {
        // The float from TariffsTable is cast to int, truncating any fraction toward zero.
        return (int) TariffsTable.fromHundredths(hundreths);
    }

    @Override
    public int toStored(Number number) {
        return TariffsTable.toHundredths(((Integer) number).intValue());
    }
}
