/*
 * Click handler that returns from manual PIN entry to a fresh phone number screen. It passes no
 * arguments, so nothing is prefilled and no alert is shown.
 */
package com.torviren.quavero.firsttime;

import android.view.View;

class ResendSmsClickListener implements View.OnClickListener {
    final ManualPinFragment fragment;

    ResendSmsClickListener(ManualPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.activity.showFragment(PhoneNumberFragment.newInstance());
    }
}
