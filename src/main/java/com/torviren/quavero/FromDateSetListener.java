package com.torviren.quavero;

import com.fourmob.datetimepicker.date.b_2;
import com.fourmob.datetimepicker.date.e_2;

import java.util.Calendar;

/**
 * Sets only the start date, keeping its time of day. monthOfYear is zero-based, like the
 * Calendar.MONTH value passed into the picker.
 */
class FromDateSetListener implements e_2 {
    final CustomDateRangeFragment fragment;

    FromDateSetListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void a(b_2 view, int year, int monthOfYear, int dayOfMonth) {
        // adjust ToDate, if necessary
        Calendar calendar = fragment.fromCalendar;
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DATE, dayOfMonth);
        fragment.ensureEndAfterStart();

        fragment.updateLabels();
    }
}
