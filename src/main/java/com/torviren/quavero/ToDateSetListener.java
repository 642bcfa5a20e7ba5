/*
 * Writes the picked date into the end calendar and keeps its time of day. It then pulls the start
 * back to the end if the start now lies later, and redraws the labels.
 */
package com.torviren.quavero;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;

class ToDateSetListener implements DatePickerDialog.OnDateSetListener {
    final CustomDateRangeFragment fragment;

    ToDateSetListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // adjust FromDate, if necessary
        Calendar calendar = fragment.toCalendar;
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DATE, dayOfMonth);
        fragment.ensureStartBeforeEnd();

        fragment.updateLabels();
    }
}
