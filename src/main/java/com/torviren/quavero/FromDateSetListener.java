/*
 * Writes the picked date into the start calendar and keeps its time of day. It then moves the end
 * up to the start if the end now lies earlier, and redraws the labels.
 */
package com.torviren.quavero;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;

class FromDateSetListener implements DatePickerDialog.OnDateSetListener {
    final CustomDateRangeFragment fragment;

    FromDateSetListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // adjust ToDate, if necessary
        Calendar calendar = fragment.fromCalendar;
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DATE, dayOfMonth);
        fragment.ensureEndAfterStart();

        fragment.updateLabels();
    }
}
