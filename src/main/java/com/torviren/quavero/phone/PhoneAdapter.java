/*
 * Adapter for the date-range spinner, giving each range a title from resources and a subtitle with
 * the dates it covers. The first four subtitles are computed once in the constructor; the
 * billing-cycle and custom-range subtitles depend on stored settings and are rebuilt by refresh.
 * getView draws the closed spinner as title and subtitle, and getDropDownView draws the open list,
 * where entries after index 3 get an underlined subtitle that opens a settings screen through
 * RangeItemClickListener.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.util.MiscUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PhoneAdapter extends ArrayAdapter {

    final Context context;
    final CharSequence[] labels;
    final CharSequence[] subtitles;
    final CharSequence[] dropDownLabels;
    final LayoutInflater inflater;

    public Object getItem (int position) {
        return getLabel(position);
    }

    public PhoneAdapter(Context context) {
        super(context, R.layout.range_spinner_view, R.id.actionBarSpinnerTitle);
        this.context = context;
        this.labels = context.getResources().getTextArray(R.array.data_selection_array);
        dropDownLabels = context.getResources().getTextArray(R.array.data_selection_drop_down);
        inflater = LayoutInflater.from(context);
        // Subtitles are indexed like the labels, so the labels array must have at least as many
        // entries as the highest index written below, including the billing and custom range ids.
        subtitles = new String[labels.length];

        Calendar cal = Calendar.getInstance(Locale.US);
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
        String[] shortMonthNames = dfs.getShortMonths();
        String[] monthNames = dfs.getMonths();

        // get current month name
        String monthName = monthNames[cal.get(Calendar.MONTH)];
        subtitles[1] = monthName;

        // get today's date
        String todaysDate = String.format(
                Locale.US,
                "%s %s",
                shortMonthNames[cal.get(Calendar.MONTH)],
                cal.get(Calendar.DAY_OF_MONTH));
        subtitles[3] = todaysDate;

        String tillNow = context.getString(R.string.till_now);
        subtitles[0] = tillNow;

        // get last 7 days
        cal.setTimeInMillis(DataRange.LAST_30_DAYS.getStartMillis(context));
        String monthFrom = shortMonthNames[cal.get(Calendar.MONTH)];
        int dayFrom = cal.get(Calendar.DAY_OF_MONTH);
        cal.add(Calendar.DATE, +6);
        String monthTo = shortMonthNames[cal.get(Calendar.MONTH)];
        int dayTo = cal.get(Calendar.DAY_OF_MONTH);
        String last7Days = String.format(
                Locale.US,
                "%s %s - %s %s",
                monthFrom,
                dayFrom,
                monthTo,
                dayTo);
        subtitles[2] = last7Days;

        updateSinceLabel();
        updateCustomRangeLabel(context);
    }


    /**
     * Only the billing-cycle and custom-range subtitles change here; the other subtitles keep the
     * dates computed when the adapter was built.
     */
    public void refresh(Context context) {
        updateSinceLabel();
        updateCustomRangeLabel(context);
        notifyDataSetChanged();
    }

    private void updateCustomRangeLabel(Context context) {
        long start = DataRange.CUSTOM_RANGE.getStartMillis(context);
        long end = DataRange.CUSTOM_RANGE.getEndMillis(context);

        // Within one year the platform formats the range without a year; across years the pattern
        // gives a short month, the day, an apostrophe and a two-digit year for each end, joined by
        // a minus sign.
        if (isSameYear(start, end)) {
            // Use a localized string, so use the platform's date formatter
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                    | DateUtils.FORMAT_ABBREV_MONTH;
            subtitles[DataRange.CUSTOM_RANGE_ID] = DateUtils.formatDateRange(context, start, end,
                                                                              flags);
        } else {
            // Make the year explicit
            SimpleDateFormat df = new SimpleDateFormat("MMM d,''yy", Locale.US);
            subtitles[DataRange.CUSTOM_RANGE_ID] =
                    String.format("%s \u2212 %s", df.format(new Date(start)), df.format(new Date(end)));
        }
    }

    /**
     * Both calendars use the default time zone, so a range that crosses New Year in that zone
     * counts as two years.
     */
    private boolean isSameYear(long start, long end) {
        Calendar cs = Calendar.getInstance(Locale.US);
        Calendar ce = Calendar.getInstance(Locale.US);
        cs.setTimeInMillis(start);
        ce.setTimeInMillis(end);

        return cs.get(Calendar.YEAR) == ce.get(Calendar.YEAR);
    }

    private void updateSinceLabel() {
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
        String[] shortMonthNames = dfs.getShortMonths();

        // The billing day is formatted through MiscUtils.ordinalSuffix and placed before the short
        // month name.
        Calendar billingCycleCalendar = DataRange.getBillingCycleCalendar(this.getContext());
        int billingDay = billingCycleCalendar.get(Calendar.DAY_OF_MONTH);
        String billingMonth = shortMonthNames[billingCycleCalendar.get(Calendar.MONTH)];
        String billingDaySuffix = MiscUtils.ordinalSuffix(billingDay);
        String sinceMessage =
                String.format(Locale.US, "since %s %s", billingDaySuffix, billingMonth);

        subtitles[DataRange.BILLING_CYCLE_ID] = sinceMessage;
    }

    @Override
    public int getCount() {
        // The count comes from the labels array, so the spinner has one entry per label and
        // ignores the adapter's own item list.
        return labels.length;
    }

    public CharSequence getLabel(int position) {
        return labels[position];
    }

    public CharSequence getItemLabel(int position) {
        return getLabel(position);
    }

    public CharSequence getSubtitle(int position) {
        return subtitles[position];
    }

    /**
     * The closed spinner shows the selected entry's short label with its subtitle, and reuses
     * convertView when one is given.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.range_spinner_view, parent, false);
        }

        TextView titleView = (TextView)convertView.findViewById(R.id.actionBarSpinnerTitle);
        titleView.setText(getItemLabel(position));

        TextView subtitleView = (TextView)convertView.findViewById(R.id.actionBarSpinnerSubtitle);
        subtitleView.setText(getSubtitle(position));

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return super.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    /**
     * The drop-down shows the longer drop-down label instead of the short one, with the same
     * subtitle as the closed spinner.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.range_spinner_drop_down, parent, false);
            // Pre-Honeycomb devices get an explicit background color
            if (Build.VERSION.SDK_INT < 11) {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.midnight_light_blue));
            }
        }

        TextView titleView = (TextView)convertView.findViewById(R.id.title);
        titleView.setText(dropDownLabels[position]);

        final TextView subtitleView = (TextView)convertView.findViewById(R.id.subtitle);
        subtitleView.setText(subtitles[position]);

        View sep = convertView.findViewById(R.id.sep);

        // The text color is reset to gray first, because a recycled view may have been used
        // earlier for an entry with a blue subtitle.
        subtitleView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        // Entries past the fixed ranges get a clickable, underlined subtitle
        if (position > 3) {
            subtitleView.setTextColor(context.getResources().getColor(R.color.holo_blue_light));
            SpannableString spanString = new SpannableString(subtitles[position]);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            subtitleView.setText(spanString);
            subtitleView.setOnClickListener(new RangeItemClickListener(this, position));
        }

        //Bring items to default state in case convertView is redeployed
        convertView.setTag(null);
        titleView.setGravity(Gravity.LEFT);
        sep.setVisibility(View.GONE);
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        return convertView;
    }

}
