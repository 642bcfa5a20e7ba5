/*
 * Opens the start-date picker when its label is clicked; the picker is looked up and shown under
 * the same tag, so a later click finds it again.
 */
package com.torviren.quavero;

import android.view.View;

class FromDateClickListener implements android.view.View.OnClickListener {
    final CustomDateRangeFragment fragment;

    FromDateClickListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.getDatePicker("fromdatepicker", fragment.fromCalendar, fragment.fromDateListener)
                        .show(fragment.getFragmentManager(), "fromdatepicker");
    }

}
