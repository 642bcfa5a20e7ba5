/*
 * Stores the dialog's picker value as the billing cycle preference when the positive button is
 * pressed. It then calls MonthlyBillsMonitor.setAlarm with the application context.
 */
package com.torviren.quavero;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.torviren.quavero.tariff.MonthlyBillsMonitor;

import android.widget.NumberPicker;

class BillingCycleSaveListener implements android.content.DialogInterface.OnClickListener {
    final BillingCycleDialogFragment fragment;
    final NumberPicker picker;

    BillingCycleSaveListener(BillingCycleDialogFragment fragment, NumberPicker picker) {
        this.fragment = fragment;
        this.picker = picker;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        // commit writes synchronously, so the new value is saved before setAlarm runs.
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putInt(SettingsActivity.BILLING_CYCLE_KEY.toString(), picker.getValue()).commit();
        MonthlyBillsMonitor.setAlarm(fragment.getActivity().getApplicationContext(), false);
    }

}
