/*
 * Dialog button handler that has the call options fragment save its preferences and then hides the
 * soft keyboard that was opened for the given input field.
 */
package com.torviren.quavero.summary;

import android.content.DialogInterface;
import android.widget.EditText;

import com.torviren.quavero.util.KeyboardUtils;

class ConfirmKeyboardClickListener implements DialogInterface.OnClickListener {
    final EditText input;
    final CallOptionsDialogFragment outer;

    ConfirmKeyboardClickListener(CallOptionsDialogFragment outer, EditText input) {
        this.outer = outer;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.savePreferences();
        KeyboardUtils.hideKeyboard(input);
    }
}
