/*
 * Handles the negative button of the billing cycle dialog; its empty body means pressing it
 * changes no setting.
 */
package com.torviren.quavero;

import android.content.DialogInterface;

class BillingCycleCancelListener implements android.content.DialogInterface.OnClickListener {
    final BillingCycleDialogFragment fragment;

    BillingCycleCancelListener(BillingCycleDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
    }

}
