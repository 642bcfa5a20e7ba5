/*
 * Turns a chart axis value into a duration string: the float is cut to an int and passed to
 * DateUtils2.formatDuration.
 */
package com.torviren.quavero.phone;

import com.torviren.quavero.util.DateUtils2;
import com.torviren.quavero.widget.ValueFormatter;

class AxisLabelFormatter implements ValueFormatter {
    final PhoneFragment fragment;

    AxisLabelFormatter(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public String format(float value) {
        return DateUtils2.formatDuration((int) value);
    }
}
