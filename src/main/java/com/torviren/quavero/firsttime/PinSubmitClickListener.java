/*
 * Click handler for the manual PIN screen's done button. It reads the code field from the stored
 * view, trims it, and submits it.
 */
package com.torviren.quavero.firsttime;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;

class PinSubmitClickListener implements View.OnClickListener {
    final ManualPinFragment fragment;
    final View view;

    PinSubmitClickListener(ManualPinFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        String text = ((TextView) view.findViewById(R.id.manualCode)).getText().toString().trim();
        // An empty or whitespace-only entry is ignored, so nothing happens until something is
        // typed.
        if (!TextUtils.isEmpty(text)) {
            fragment.submitPin(text);
        }
    }
}
