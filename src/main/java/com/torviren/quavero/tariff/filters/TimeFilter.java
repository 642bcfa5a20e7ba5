package com.torviren.quavero.tariff.filters;

import android.content.Context;
import android.util.Log;

import com.torviren.quavero.tariff.billentries.BillEntry;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Start and end are times of day in the HH:mm format.
 *
 * An entry is accepted if its time is from start (inclusive) to end (exclusive).
 * If start is not before end, end is moved forward by one unit.
 */
public class TimeFilter extends Filter {
    private static GoogleAnalytics analytics;
    @Expose
    private String start;

    @Expose
    private String end;
    
    /**
     * SimpleDateFormat is not thread-safe, and entryDate is reused on each call, so one instance
     * must not be used from several threads at once.
     */
    private DateFormat tFormat = new SimpleDateFormat("HH:mm", Locale.US);

    private Date entryDate, startD, endD;
    

    public TimeFilter() {

    }

    /**
     * Creates a deep copy of {@code other}
     *
     */
    public TimeFilter(TimeFilter other) {
        // Parsed times are not copied, so the copy must be prepared before accept.
        this.start = other.start;
        this.end = other.end;
    }

	@Override
	public void prepare(Context context, String operator, List<Filter> filters,
			List<BillEntry> billEntries) {
		super.prepare(context, operator, filters, billEntries);
		// Created from the first context seen and shared by all instances.
		if ( analytics == null){
		    analytics = GoogleAnalytics.getInstance(context);
        }

		try {
			startD = tFormat.parse(start);
		} catch (ParseException e) {
            Log.e("error", e.toString() + " " + this.toString() );
            analytics.getLogger().error(e);
        }
		try {
			endD = tFormat.parse(end);
		} catch (ParseException e) {
            Log.e("error", e.toString() + " " + this.toString() );
            analytics.getLogger().error(e);
        }
		// Applies when start is not before end, as with 22:00 to 06:00 or 09:00 to 09:00.
		if (!startD.before(endD)) {
			endD =  org.apache.commons.lang3.time.DateUtils.addDays(endD, 1);
		}

	}

    @Override
    public boolean accept(BillEntry entry) {
        entryDate = null;
        try {
            // Formatting and then parsing drops the day and keeps only hour and minute. An entry
            // at 23:15 on any date compares as 23:15 on the same base day as start and end.
            entryDate = tFormat.parse(tFormat.format(entry.date));
        } catch (ParseException e) {
            Log.e("error", e.toString() + " " + entry.date.toString() );
            analytics.getLogger().error(e);
        }
        // An entry earlier in the day than start belongs to the following day of the range.
        if (entryDate != null && entryDate.before(startD)) {
            entryDate = org.apache.commons.lang3.time.DateUtils.addDays(entryDate, 1);
        }
        // Start is inclusive and end is exclusive.
        return entryDate != null
                && ((entryDate.after(startD) && (entryDate.before(endD))) || ((entryDate.compareTo(startD) == 0)));
    }

    @Override
    public String toString() {
        return "TimeFilter [start=" + start + ", end=" + end + "]";
    }


    @Override
    public String produceCalculationMechanism(String service) {
        return super.produceCalculationMechanism(service) + " from " + start +" to "+end;
    }

    @Override
    public int getSentencePriority() {
        return 5;
    }

	@Override
	public Filter deepCopy() {
		return new TimeFilter(this);
	}
}
