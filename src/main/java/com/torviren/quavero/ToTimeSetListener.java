/*
 * Writes the picked hour and minute into the end calendar and keeps its date and seconds. It then
 * pulls the start back to the end if the start now lies later, and redraws the labels.
 */
package com.torviren.quavero;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class ToTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final CustomDateRangeFragment fragment;

    ToTimeSetListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // adjust FromTime, if necessary
        Calendar calendar = fragment.toCalendar;
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        fragment.ensureStartBeforeEnd();
        fragment.updateLabels();
    }

}
