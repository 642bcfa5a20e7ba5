/*
 * Click handler that opens the country chooser for the phone number screen. The chosen country
 * comes back to that fragment's onActivityResult under request code 10.
 */
package com.torviren.quavero.firsttime;

import android.view.View;

import com.torviren.quavero.util.IntentLauncher;

class ChooseCountryClickListener implements View.OnClickListener {
    final PhoneNumberFragment fragment;

    ChooseCountryClickListener(PhoneNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        IntentLauncher.openCountryChooser(fragment, 10);
    }
}
