package com.torviren.quavero.widget;

/**
 * Formatter responsible to transform the values of bars using a standard format.
 */
public interface ValueFormatter {

    /**
     * Returns the formatted value.
     *
     * @param value value being formatted
     * @return formatted value
     */
    public String format(float value);

}
