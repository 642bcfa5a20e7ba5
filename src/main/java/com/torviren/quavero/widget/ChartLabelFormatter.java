/*
 * Formats values as durations by casting the float to int, so 59.9 becomes 59, before calling
 * DateUtils2.formatDuration.
 */
package com.torviren.quavero.widget;

import com.torviren.quavero.util.DateUtils2;

class ChartLabelFormatter implements ValueFormatter {

    final DoubleBarChart chart;

    ChartLabelFormatter(DoubleBarChart customBarChart) {
        chart = customBarChart;
    }

    @Override
    public String format(float value) {
        return DateUtils2.formatDuration((int) value);
    }
}
