/*
 * Formats a graph value as a whole SMS count, truncating toward zero: 3.9 becomes "3 SMS".
 */
package com.torviren.quavero;

import com.torviren.quavero.widget.ValueFormatter;

class SmsValueFormatter implements ValueFormatter {
    final DoubleGraphSelectionActivity activity;

    SmsValueFormatter(DoubleGraphSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public String format(float input) {
        return ((int) input) + " SMS";
    }
}
