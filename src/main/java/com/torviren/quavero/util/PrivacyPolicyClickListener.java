/*
 * Click handler for the privacy policy view. When the fragment is shown as a dialog, it stores
 * false under "isPrivacyPolicyShown" in the default preferences and dismisses the dialog.
 * Otherwise it finishes the hosting activity, if there is one.
 */
package com.torviren.quavero.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class PrivacyPolicyClickListener implements View.OnClickListener{

    final PrivacyPolicyDialogFragment dialog;
    final View view;

    PrivacyPolicyClickListener(PrivacyPolicyDialogFragment dialog, View view){
        this.dialog = dialog;
        this.view = view;
    }


    @Override
    public void onClick(View v) {
        if (dialog.getShowsDialog()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // commit() writes synchronously, so the value is saved before the dialog goes away.
            prefsEditor.putBoolean("isPrivacyPolicyShown", false).commit();
            // Allowing state loss keeps the dismissal from throwing if the fragment's state has
            // already been saved.
            dialog.dismissAllowingStateLoss();
        } else {
            Activity activity = dialog.getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
