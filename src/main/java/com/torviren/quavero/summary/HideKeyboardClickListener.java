/*
 * Dialog button handler that only hides the soft keyboard for the given input field; unlike
 * ConfirmKeyboardClickListener, it does not ask the fragment to save preferences.
 */
package com.torviren.quavero.summary;

import android.content.DialogInterface;
import android.widget.EditText;

import com.torviren.quavero.util.KeyboardUtils;

class HideKeyboardClickListener implements DialogInterface.OnClickListener {
    final EditText input;
    final CallOptionsDialogFragment outer;

    HideKeyboardClickListener(CallOptionsDialogFragment outer, EditText input) {
        this.outer = outer;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        KeyboardUtils.hideKeyboard(input);
    }
}
