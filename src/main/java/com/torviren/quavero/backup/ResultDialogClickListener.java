/*
 * Handles the OK button of ResultDialogFragment: it dismisses the dialog and, when a target
 * fragment was set, sends that fragment RESULT_OK with the dialog's target request code and no
 * data.
 */
package com.torviren.quavero.backup;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

class ResultDialogClickListener implements DialogInterface.OnClickListener {
    final ResultDialogFragment dialog;

    ResultDialogClickListener(ResultDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Allowing state loss lets the dismissal work even after the activity has saved its state.
        dialog.dismissAllowingStateLoss();
        Fragment target = dialog.getTargetFragment();
        if (target != null) {
            target.onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK,
                    null);
        }
    }

}
