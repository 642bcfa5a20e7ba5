/*
 * Writes the picked hour and minute into the start calendar and keeps its date and seconds. It
 * then moves the end up to the start if the end now lies earlier, and redraws the labels.
 */
package com.torviren.quavero;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class FromTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final CustomDateRangeFragment fragment;

    FromTimeSetListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // adjust ToTime, if necessary
        Calendar calendar = fragment.fromCalendar;
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        fragment.ensureEndAfterStart();
        fragment.updateLabels();
    }

}
