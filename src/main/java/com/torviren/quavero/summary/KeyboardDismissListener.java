/*
 * Dialog button handler that only hides the soft keyboard for the input field; unlike
 * DialogConfirmListener it does not call saveSettings.
 */
package com.torviren.quavero.summary;

import android.content.DialogInterface;
import android.widget.EditText;

import com.torviren.quavero.util.KeyboardUtils;

class KeyboardDismissListener implements DialogInterface.OnClickListener {
    private final EditText input;
    private final OverviewOptionsDialogFragment parent;

    KeyboardDismissListener(OverviewOptionsDialogFragment parent, EditText input) {
        this.parent = parent;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        KeyboardUtils.hideKeyboard(input);
    }
}
