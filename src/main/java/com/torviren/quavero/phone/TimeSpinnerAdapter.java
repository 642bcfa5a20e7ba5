/*
 * Spinner adapter for choosing a time range. The drop-down lists the entries of a string-array
 * resource plus one trailing blank view. The closed spinner shows a single label that updateLabel
 * builds from graph MetaData. getItem returns that label for every position, so the closed spinner
 * shows the current range text rather than the chosen entry's text.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.widget.UserDetailGraph.MetaData;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class TimeSpinnerAdapter extends ArrayAdapter {
    /**
     * Keeps position for that view which is not valid for selection.
     * For now, there is only 1 such item.
     */
    protected static int emptyPosition = -1;
    CharSequence[] entries;
    final LayoutInflater inflater;
    /**
     * Empty until updateLabel runs, so the spinner first shows no text.
     */
    String selectedText = "";

    public TimeSpinnerAdapter(Context context, int contactArrays) {
        super(context, R.layout.top_contacts_spinner_view, R.id.top_contect_spinner_text);
        entries = context.getResources().getTextArray(contactArrays);
        // emptyPosition is static, so the most recently built adapter sets it for all instances.
        // Its value is the index just past the real entries.
        emptyPosition = entries.length;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        return getLabel(position);
    }

    /**
     * Always the last item is an empty view.
     * Due to added empty view, total count is 1 more.
     */
    @Override
    public int getCount() {
        return entries.length + 1;
    }

    /**
     * ArrayAdapter binds getItem(position) into the text view, so every closed row shows the
     * shared label.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    /**
     * position is ignored; all positions get the same label.
     */
    public CharSequence getLabel(int position) {
        return selectedText;
    }

    /**
     * Builds the label from minDate by level. Level 0 gives the last-seven-days text and 1 gives
     * the week of month with the full month name. Level 2 gives the full month name, 3 that
     * month's short name and the next one's, 4 the four-digit year, and 5 the last-six-years text.
     */
    public void updateLabel(MetaData metaData) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        long minDate = metaData.minDate;
        calendar.setTimeInMillis(minDate);
        String text = null;
        switch (metaData.level) {
            case 0:
                text = getContext().getString(R.string.last_7_days);
                break;
            case 1: {
                DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.US);
                String[] months = dateFormatSymbols.getMonths();
                text = getContext()
                        .getString(R.string.week_in_month_format, calendar.get(Calendar.WEEK_OF_MONTH),
                                months[calendar.get(Calendar.MONTH)]);
                break;
            }
            case 2: {
                DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.US);
                String[] months = dateFormatSymbols.getMonths();
                text = months[calendar.get(Calendar.MONTH)];
                break;
            }
            case 3: {
                DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.US);
                String[] shortMonth = dateFormatSymbols.getShortMonths();
                String firstMonth = shortMonth[calendar.get(Calendar.MONTH)];
                // The same calendar moves ahead one month, so a minDate in December gives Dec and
                // Jan.
                calendar.add(Calendar.MONTH, 1);
                String secondMonth = shortMonth[calendar.get(Calendar.MONTH)];
                text = getContext().getString(R.string.two_month_format, firstMonth, secondMonth);
                break;
            }
            case 4: {
                text = Integer.toString(calendar.get(Calendar.YEAR));
                break;
            }
            case 5:
                text = getContext().getString(R.string.last_6_years);
                break;
        }
        // Any other level leaves text null, which becomes an empty label.
        selectedText = text == null ? "" : text;
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View view;
        // The trailing position gets a bare View; entries has no element at that index.
        if (position == emptyPosition) {
            view = new View(getContext());
        } else {
            view = inflater.inflate(R.layout.graph_drop_down, parent, false);
            // Below API level 11, the drop-down row's background is set from a color resource.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                view.setBackgroundColor(getContext().getResources().getColor(R.color.midnight_light_blue));
            }
            TextView entryView = (TextView) view.findViewById(R.id.tv);
            entryView.setText(entries[position]);
        }
        return view;
    }
}
