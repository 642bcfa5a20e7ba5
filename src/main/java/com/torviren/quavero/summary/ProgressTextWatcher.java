/*
 * After each edit, validates the minutes field's text through the outer fragment and stores the
 * result in its freeMinutes field.
 */
package com.torviren.quavero.summary;

import android.text.Editable;

class ProgressTextWatcher extends DialogTextWatcher{

    final CallOptionsDialogFragment outer;

    ProgressTextWatcher(CallOptionsDialogFragment outer) {
        super(outer);
        this.outer = outer;
    }

    @Override
    public void afterTextChanged(Editable s) {
        outer.freeMinutes = outer.validateMinutes(s, outer.minutesInput);
    }

}
