/*
 * Opens the start-time picker when its label is clicked; the picker is looked up and shown under
 * the same tag, so a later click finds it again.
 */
package com.torviren.quavero;

import android.view.View;

class FromTimeClickListener implements android.view.View.OnClickListener {
    final CustomDateRangeFragment fragment;

    FromTimeClickListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.getTimePicker("fromtimepicker", fragment.fromCalendar, fragment.fromTimeListener)
                        .show(fragment.getFragmentManager(), "fromtimepicker");
    }
}
