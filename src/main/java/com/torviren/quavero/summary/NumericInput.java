/*
 * Contract for a numeric field: display and stored conversion, edit validation, keyboard input
 * type and the upper bound.
 */
package com.torviren.quavero.summary;

import android.text.Editable;
import android.view.View;

public interface NumericInput<N extends Number> {

    String toDisplay(int hundredths);

    int toStored(Number number);

    N validate(Editable text, View target);

    boolean isIntegerInput();

    int getInputType();

    int getMaxValue();
}
