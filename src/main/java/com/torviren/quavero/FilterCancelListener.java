/*
 * Handles the filter dialog's Cancel button by dismissing it. Nothing is written, so changes to
 * the selection sets are dropped.
 */
package com.torviren.quavero;

import android.content.DialogInterface;

class FilterCancelListener implements DialogInterface.OnClickListener {
    final FilterDialogFragment dialog;

    FilterCancelListener(FilterDialogFragment dialogFragment) {
        dialog = dialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
