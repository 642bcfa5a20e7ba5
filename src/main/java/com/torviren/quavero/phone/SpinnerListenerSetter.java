/*
 * Runnable that attaches a SpinnerSelectionListener to the spinner when run. The listener reaches
 * both the fragment and the spinner through this object.
 */
package com.torviren.quavero.phone;

import android.widget.Spinner;

class SpinnerListenerSetter implements Runnable {
    final PhoneFragment fragment;
    final Spinner spinner;

    SpinnerListenerSetter(PhoneFragment fragment, Spinner spinner) {
        this.fragment = fragment;
        this.spinner = spinner;
    }

    @Override
    public void run() {
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
    }
}
