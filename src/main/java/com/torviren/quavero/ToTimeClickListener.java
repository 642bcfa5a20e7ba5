/*
 * Opens the end-time picker when its label is clicked; the same tag is used to look the picker up
 * and to show it.
 */
package com.torviren.quavero;

import android.view.View;

class ToTimeClickListener implements android.view.View.OnClickListener {
    final CustomDateRangeFragment fragment;

    ToTimeClickListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.getTimePicker("totimepicker", fragment.toCalendar, fragment.toTimeListener)
                        .show(fragment.getFragmentManager(), "totimepicker");
    }
}
