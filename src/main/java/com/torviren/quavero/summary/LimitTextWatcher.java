/*
 * After each edit, validates the pulse field's text through the outer fragment and stores the
 * result in its pulse field.
 */
package com.torviren.quavero.summary;

import android.text.Editable;

class LimitTextWatcher extends DialogTextWatcher{

    final CallOptionsDialogFragment outer;

    LimitTextWatcher(CallOptionsDialogFragment outer) {
        super(outer);
        this.outer = outer;
    }

    @Override
    public void afterTextChanged(Editable s) {
        outer.pulse = outer.validatePulse(s, outer.pulseInput);
    }

}
