package com.torviren.quavero.summary;

import android.text.TextWatcher;

/**
 * Base of the call options dialog's field watchers: only afterTextChanged does work.
 */
abstract class DialogTextWatcher implements TextWatcher {
    final CallOptionsDialogFragment dialog;

    DialogTextWatcher(CallOptionsDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
