/*
 * Declares a single callback method, onComplete, with no arguments or result.
 */
package com.torviren.quavero.widget;

public interface OnCompleteCallback {
    void onComplete();
}
