/*
 * Lets the user edit a custom start and end instant, each shown as a date label and a time label.
 * onViewCreated loads both instants from DataRange into fromCalendar and toCalendar. Each label's
 * click listener opens a picker bound to one calendar. The picker's set listener writes into that
 * calendar, pushes the other one so the end never precedes the start, and redraws the labels.
 * Nothing is saved until OkClickListener writes both calendars back.
 */
package com.torviren.quavero;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.util.IntentLauncher;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomDateRangeFragment extends Fragment {
    private TextView fromDateView;
    private TextView fromTimeView;
    private TextView toDateView;
    private TextView toTimeView;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyyy", Locale.US);
    /**
     * Twelve-hour clock with an AM/PM marker, so 14:05 shows as 02:05 PM; seconds are not shown,
     * though the calendars keep them.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);

    public static void open(FragmentActivity activity) {
        IntentLauncher.openCustomDateRange(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_custom_date_range));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_date_range, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        // These replace the current-time values the calendars got at construction, so the labels
        // show the saved range.
        fromCalendar.setTimeInMillis(DataRange.getCustomStartDate(activity));
        toCalendar.setTimeInMillis(DataRange.getCustomEndDate(activity));
        fromDateView = (TextView) view.findViewById(R.id.fromDate);
        fromTimeView = (TextView) view.findViewById(R.id.fromTime);
        toDateView = (TextView) view.findViewById(R.id.toDate);
        toTimeView = (TextView) view.findViewById(R.id.toTime);
        fromDateView.setOnClickListener(new FromDateClickListener(this));
        toDateView.setOnClickListener(new ToDateClickListener(this));
        fromTimeView.setOnClickListener(new FromTimeClickListener(this));
        toTimeView.setOnClickListener(new ToTimeClickListener(this));
        view.findViewById(R.id.ok).setOnClickListener(new OkClickListener(this));
        // Must come after the four views are assigned, because updateLabels writes to all of them.
        updateLabels();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.custom_date_range);
    }

    final DatePickerDialog.OnDateSetListener fromDateListener = new FromDateSetListener(this);

    final DatePickerDialog.OnDateSetListener toDateListener = new ToDateSetListener(this);

    final TimePickerDialog.OnTimeSetListener fromTimeListener = new FromTimeSetListener(this);

    final TimePickerDialog.OnTimeSetListener toTimeListener = new ToTimeSetListener(this);

    /**
     * Start and end of the range being edited; the set listeners change them in place.
     */
    Calendar fromCalendar = Calendar.getInstance();

    Calendar toCalendar = Calendar.getInstance();

    /**
     * A picker already held under the tag is re-initialized rather than reused as is, so it gets
     * this fragment's listener and the calendar's current year, month and day.
     */
    DatePickerDialog getDatePicker(String tag, Calendar calendar, DatePickerDialog.OnDateSetListener listener) {
        DatePickerDialog dp = (DatePickerDialog) getFragmentManager().findFragmentByTag(tag);
        if (dp == null) {
            dp = DatePickerDialog.newInstance(listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), false);
        } else {
            dp.initialize(listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), false);        }
        final int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // If the current year is Y, the picker offers Y-6 through Y+6.
        dp.setYearRange(thisYear - 6, thisYear + 6);
        return dp;
    }

    TimePickerDialog getTimePicker(String tag, Calendar calendar, TimePickerDialog.OnTimeSetListener listener) {
        TimePickerDialog tp = (TimePickerDialog) getFragmentManager().findFragmentByTag(tag);
        if (tp == null) {
            tp = TimePickerDialog.newInstance(listener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);
        } else{
            tp.initialize(listener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);
        }
        return tp;
    }

    final void updateLabels() {
        Date startDate = fromCalendar.getTime();
        fromDateView.setText(dateFormat.format(startDate));
        fromTimeView.setText(timeFormat.format(startDate));

        Date endDate = toCalendar.getTime();
        toDateView.setText(dateFormat.format(endDate));
        toTimeView.setText(timeFormat.format(endDate));
    }


    /**
     * Called after the start changes. An earlier end is moved to the exact start instant: start
     * 10:00 and end 09:30 on one day leave both at 10:00. An equal end is kept.
     */
    protected void ensureEndAfterStart() {
        Calendar startCalendar = fromCalendar;
        Calendar endCalendar = toCalendar;
        if (endCalendar.before(startCalendar)) {
            Toast.makeText(getActivity(), "adjusting end date", Toast.LENGTH_SHORT).show();
            endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
        }
    }

    /**
     * Mirror of ensureEndAfterStart, called after the end changes: a later start is pulled back to
     * the end instant.
     */
    protected void ensureStartBeforeEnd() {
        Calendar startCalendar = fromCalendar;
        Calendar endCalendar = toCalendar;
        if (startCalendar.after(endCalendar)) {
            Toast.makeText(getActivity(), "adjusting start date", Toast.LENGTH_SHORT).show();
            startCalendar.setTimeInMillis(endCalendar.getTimeInMillis());
        }
    }
}
