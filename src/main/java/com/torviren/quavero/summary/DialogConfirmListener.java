/*
 * Positive-button handler for the overview options dialog: saves the parent's settings, then hides
 * the soft keyboard opened for the input field.
 */
package com.torviren.quavero.summary;

import android.content.DialogInterface;
import android.widget.EditText;

import com.torviren.quavero.util.KeyboardUtils;

class DialogConfirmListener implements DialogInterface.OnClickListener {

    private final EditText input;
    private final OverviewOptionsDialogFragment parent;

    DialogConfirmListener(OverviewOptionsDialogFragment parent, EditText input) {
        this.parent = parent;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.saveSettings();
        KeyboardUtils.hideKeyboard(input);
    }
}
