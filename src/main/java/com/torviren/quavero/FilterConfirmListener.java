/*
 * Handles the filter dialog's OK button. It saves the billing-period position and the selected
 * carrier and package sets to shared preferences. It then reports RESULT_OK to both the host
 * activity and the target fragment before closing the dialog.
 */
package com.torviren.quavero;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Spinner;

import java.util.Set;

class FilterConfirmListener implements DialogInterface.OnClickListener {
    final FilterDialogFragment dialogFragment;
    final SharedPreferences preferences;
    final Spinner spinner;
    final Set selectedCarriers;
    final Set selectedPackages;
    final Activity activity;

    FilterConfirmListener(FilterDialogFragment dialogFragment, SharedPreferences preferences, Spinner spinner, Set selectedCarriers, Set selectedPackages, Activity activity) {
        this.dialogFragment = dialogFragment;
        this.preferences = preferences;
        this.spinner = spinner;
        this.selectedCarriers = selectedCarriers;
        this.selectedPackages = selectedPackages;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // commit writes synchronously, so the values are already stored when onActivityResult runs
        // on the next line. The saved sets are the same instances the checkbox listeners have been
        // changing.
        preferences.edit().putInt("billing_period", spinner.getSelectedItemPosition()).putStringSet("selected_carriers", selectedCarriers).putStringSet("selected_packages", selectedPackages).commit();
        activity.setResult(Activity.RESULT_OK);
        // A target fragment must have been set by whoever showed this dialog. No data Intent is
        // passed, so the result exists only in the preferences written above.
        dialogFragment.getTargetFragment().onActivityResult(dialogFragment.getTargetRequestCode(), Activity.RESULT_OK, null);
        dialogInterface.dismiss();
    }
}
