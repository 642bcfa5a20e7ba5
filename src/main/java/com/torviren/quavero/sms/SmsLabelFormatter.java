/*
 * Formats a chart value as a whole SMS count, truncating toward zero, so 3.7 becomes "3 SMS".
 */
package com.torviren.quavero.sms;

import com.torviren.quavero.widget.ValueFormatter;

class SmsLabelFormatter implements ValueFormatter {
    final SmsFragment fragment;

    SmsLabelFormatter(SmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public String format(float value) {
        return (int) value + " SMS";
    }
}
