/*
 * Mutable holder pairing one float with one int; both fields are package-visible for direct
 * access.
 */
package com.torviren.quavero.summary;

class FloatIntPair {
    float floatValue;
    int intValue;

    public FloatIntPair(float floatValue, int intValue) {
        this.floatValue = floatValue;
        this.intValue = intValue;
    }
}
