/*
 * Opens the end-date picker when its label is clicked; the same tag is used to look the picker up
 * and to show it.
 */
package com.torviren.quavero;

import android.view.View;

class ToDateClickListener implements android.view.View.OnClickListener {
    final CustomDateRangeFragment fragment;

    ToDateClickListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.getDatePicker("todatepicker", fragment.toCalendar, fragment.toDateListener)
                        .show(fragment.getFragmentManager(), "todatepicker");
    }

}
