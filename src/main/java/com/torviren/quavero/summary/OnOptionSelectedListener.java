/*
 * Callback for a chosen menu option, given the option's position and the prefix of the adapter
 * that listed it.
 */
package com.torviren.quavero.summary;

public interface OnOptionSelectedListener {

    void onOptionSelected(int option, String prefix);

}
