/*
 * Validates a decimal amount typed into an editable field and converts amounts between the stored
 * integer form and display text. filterInput edits the Editable in place: it prefixes a leading
 * dot with 0, trims one trailing character when the value exceeds getMaxValue, clears unparseable
 * text and cuts fractions past two digits. It plays the animation on target whenever it changed or
 * rejected the text. validate delegates to filterInput, and toStored/fromStored go through
 * TariffsTable's hundredths helpers.
 */
package com.torviren.quavero.summary;

import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;

import com.torviren.quavero.database.TariffsTable;

public class DecimalInputFilter implements NumericInput {

    /**
     * Played on the edited view whenever input is corrected or rejected.
     */
    private Animation animation;

    public DecimalInputFilter(Animation animation) {
        this.animation = animation;
    }

    @Override
    public String toDisplay(int hundredths) {
        return Float.toString(fromStored(hundredths));
    }

    public Float filterInput(Editable s, View target) {
        boolean disableEditText = false;
        float value = 0;
        try {
            //Validate first input character
            if (s.length() > 0) {
                if (s.charAt(0) == '.') {
                    // Turns ".5" into "0.5" in the field itself, not only in the parsed value.
                    s.insert(0, "0");
                }
                value = Float.parseFloat(s.toString());
                if (value > getMaxValue()) {
                    disableEditText = true;
                    // Drops the last typed character and reparses, e.g. "50001" becomes "5000".
                    s.delete(s.length() - 1, s.length());
                    value = Float.parseFloat(s.toString());
                }
            }
        } catch (Exception e) {
            value = 0;
            e.printStackTrace();
            try {
                s.clear();
            } catch (Exception clearException) {
                clearException.printStackTrace();
                // If even clearing fails, the animation plays and 0 is returned without running
                // the fraction check below.
                target.startAnimation(animation);
                return value;
            }
            disableEditText = true;
        }

        try {
            //Limit fractions to 2 decimal places only
            int indexOfDot = s.toString().indexOf(".");
            // The trimmed text is reparsed, e.g. "1.239" returns 1.23 while "1.23" remains shown.
            if (indexOfDot != -1 && indexOfDot + 3 < s.length()) {
                //Remove digits after the second decimal place
                s.delete(indexOfDot + 3, s.length());
                value = Float.parseFloat(s.toString());
                disableEditText = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        return false;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    public int getMaxValue() {
        return 5000;
    }

    public Float fromStored(int hundredths) {
        return TariffsTable.fromHundredths(hundredths);
    }

    @Override
    public int toStored(Number number) {
        // Expects a Float, as validate returns; any other Number type makes this cast throw
        // ClassCastException.
        return TariffsTable.toHundredths(((Float) number).floatValue());
    }
}
