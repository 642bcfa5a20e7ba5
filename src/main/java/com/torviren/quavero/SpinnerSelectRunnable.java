/*
 * Sets a spinner's position, then posts SpinnerListenerRestore to put the given listener back on a
 * later pass of the message queue.
 */
package com.torviren.quavero;

import android.widget.AdapterView;
import android.widget.Spinner;

class SpinnerSelectRunnable implements Runnable {
    final TabbedActivity activity;
    final Spinner spinner;
    final int position;
    final AdapterView.OnItemSelectedListener listener;

    SpinnerSelectRunnable(TabbedActivity activity, Spinner spinner, int position,
                          AdapterView.OnItemSelectedListener listener) {
        this.activity = activity;
        this.spinner = spinner;
        this.position = position;
        this.listener = listener;

    }

    public void run() {
        spinner.setSelection(position);
        // Reattaching in a posted runnable places it after work this selection has already queued
        // on the spinner's message loop.
        spinner.post(new SpinnerListenerRestore(this));
    }
}
