/*
 * Lets the user pick the billing cycle setting from a number picker inside an alert dialog.
 * showDialog is the entry point: it swaps out any earlier dialog under the same tag.
 * onCreateDialog then builds the picker, preloads it from the default shared preferences, and
 * wires the buttons. The positive button hands the picker to BillingCycleSaveListener, which
 * stores its value, and the negative button goes to BillingCycleCancelListener.
 */
package com.torviren.quavero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import android.widget.NumberPicker;

public class BillingCycleDialogFragment extends DialogFragment {

    public static void showDialog(FragmentActivity fragmentActivity) {
        // A single transaction removes the old dialog and adds the new one, so the two never show
        // at once.
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();

        // Remove a previous instance of this dialog
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag("BillingCycleChangeFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog.
        DialogFragment newFragment = BillingCycleDialogFragment.newInstance();
        // show adds the fragment under the same tag the lookup above uses and commits the
        // transaction.
        newFragment.show(ft, "BillingCycleChangeFragment");
    }

    private static DialogFragment newInstance() {
        return new BillingCycleDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout's root view is the picker itself, which is why it can be cast to NumberPicker
        // below.
        View nPView = ViewGroup.inflate(getActivity(), R.layout.number_picker, null);
        // Before Honeycomb the picker gets an explicit white background
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            nPView.setBackgroundColor(0xffffffff); //TODO maybe find the right background from android's own code and apply that
        }
        NumberPicker nPicker = (NumberPicker) nPView;
        // Offers values 1 to 28 inclusive.
        nPicker.setMaxValue(28);
        nPicker.setMinValue(1);

        nPicker.setFocusable(true);
        nPicker.setFocusableInTouchMode(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With no stored value the picker opens on 1, the lowest allowed value.
        int billingCycle = prefs.getInt(SettingsActivity.BILLING_CYCLE_KEY.toString(), 1);
        nPicker.setValue(billingCycle);

        // The picker is passed to the save listener so it can read the current value when the
        // button is pressed.
        return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.billing_cycle_start_title)
                        .setView(nPView)
                        .setPositiveButton(R.string.yes, new BillingCycleSaveListener(this, nPicker)).setNegativeButton(R.string.no, new BillingCycleCancelListener(this)).create();
    }

}
