package com.torviren.quavero;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.torviren.quavero.triggers.PeriodProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date range with a numeric id. Its bounds come from its PeriodProvider, or from the fixed
 * millis fields when there is none. It is Parcelable so it can travel in bundles.
 */
public class DataRange implements Parcelable {

	// predefined ranges
	public static DataRange LAST_24_HOURS = createLast24Hours();
	public static DataRange LAST_7_DAYS = createLast7Days();
	public static DataRange LAST_30_DAYS = createLast30Days();
    public static DataRange LAST_90_DAYS = createLast90Days();
    public static DataRange BILLING_CYCLE = createBillingCycle();
	public static DataRange CUSTOM_RANGE = createCustomRange();

	public static int CUSTOM_RANGE_ID = 5;
    public static int BILLING_CYCLE_ID = 4;

    /** Represents a specific data range */
    private final int id;

	/** The trigger which calculates the date range */
	private PeriodProvider trigger;

    /** Contains all ranges indexed by their id */
    private static final SparseArray<DataRange> RANGES_BY_ID = new SparseArray<>(DataRange.values().length);

    /** Returns a list of all data ranges */
	public static DataRange[] values() {
		return new DataRange[] { LAST_24_HOURS, LAST_7_DAYS, LAST_30_DAYS, LAST_90_DAYS, BILLING_CYCLE, CUSTOM_RANGE };
	}

    static {
        // Static initializers run in text order, so the range fields above exist before
        // RANGES_BY_ID and this loop. If they were moved below, values() would hold nulls, which
        // this check skips. Ids are keys, so a repeated id keeps only the later range.
        for (DataRange range : DataRange.values()) {
            if (range != null)
                RANGES_BY_ID.put(range.id, range);
        }
    }

    /** Retrieves a serialized data range from the bundle */
    public static DataRange fromBundle(Bundle bundle) {
        // The key must match "dataRange" in saveToBundle, and a bundle without it yields null.
        return (DataRange) bundle.get("dataRange");
    }

    /** Writes the data range to a bundle */
    public void saveToBundle(Bundle bundle) {
        bundle.putParcelable("dataRange", this);
    }
	
	public static DataRange createLast24Hours() {
		return new DataRange(0, new YearAheadRange());
	}

	public static DataRange createLast7Days() {
		return new DataRange(1, new TwoMonthRange());
	}

	public static DataRange createLast30Days() {
		return new DataRange(2, new ThreeMonthRange());
	}

    public static DataRange createLast90Days() {
        return new DataRange(3, new DayRange());
    }

    public static DataRange createBillingCycle() {
        return new DataRange(4, new CurrentCycleRange());
    }

    public static DataRange createCustomRange() {
		return new DataRange(5, new ConfiguredDataRange());
	}

	/** Fixed bounds in milliseconds, used when no trigger is set */
    private long customStartMillis;
    /**
     * With no trigger these bounds are used, and they stay 0 unless restored from a parcel.
     */
    private long customEndMillis;


	/** Retrieves the start date in milliseconds for the custom range */
	public static long getCustomStartDate(Context context) {
		// default is today with the hour set to 0
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("customStartDate", getStartOfToday());
	}

    private static long getStartOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c.getTimeInMillis();
    }

    /** Retrieves the end date in milliseconds for the custom range */
	public static long getCustomEndDate(Context context) {
		// return the default, which is now
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("customEndDate", System.currentTimeMillis());
	}

    /** Returns the day of month on which the billing cycle starts. */
    public static int getBillingCycleDay(Context context) {
        // Defaults to day 1 when no billing_cycle preference has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("billing_cycle", 1);
    }

    /** Returns a calendar instance with the right time set, which represents the starting point for the current billing cycle. */
    public static Calendar getBillingCycleCalendar(Context context) {
        return getBillingCycleCalendar(getBillingCycleDay(context));
    }

    /** Returns a calendar instance with the right time set, which represents starting point for the current billing cycle. */
    public static Calendar getBillingCycleCalendar(int billingCycle) {

        Calendar calendar = Calendar.getInstance(Locale.US);


        // The month is stepped back before the day is set, so the day lands in the right month. On
        // 10 March with billing day 15 the cycle starts on 15 February; on 20 March it starts on
        // 15 March.
        if (calendar.get(Calendar.DAY_OF_MONTH) < billingCycle) {
            // before the billing day, the current cycle started in the previous month
            calendar.add(Calendar.MONTH, -1);
        }

        // Calendar is lenient by default, so a day past the month's end rolls forward, e.g. day 31
        // in a 30-day month becomes the 1st of the next month.
        calendar.set(Calendar.DAY_OF_MONTH, billingCycle);
        // clear hours, minutes, seconds and millis so that we start the billing cycle from 00:00:00.000
        calendar.add(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY) - calendar.get(Calendar.HOUR_OF_DAY));
        calendar.add(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE) - calendar.get(Calendar.MINUTE));
        calendar.add(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND) - calendar.get(Calendar.SECOND));
        calendar.add(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND) - calendar.get(Calendar.MILLISECOND));
        // At 14:37:05.250 the four adds are -14, -37, -5 and -250, giving 00:00:00.000 on the
        // cycle day.
        return calendar;
    }

    /** Returns a calendar instance with the right time set, which represents the starting point of the billing cycle containing the given date. */
    public static Calendar getBillingCycleCalendar(Date currentDate, int billingCycle) {

        // The same steps as above, anchored to the given date instead of the current time.
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(currentDate);

        if (calendar.get(Calendar.DAY_OF_MONTH) < billingCycle) {
            // before the billing day, the cycle started in the previous month
            calendar.add(Calendar.MONTH, -1);
        }

        calendar.set(Calendar.DAY_OF_MONTH, billingCycle);
        // clear hours, minutes, seconds and millis so that we start the billing cycle from 00:00:00.000
        calendar.add(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY) - calendar.get(Calendar.HOUR_OF_DAY));
        calendar.add(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE) - calendar.get(Calendar.MINUTE));
        calendar.add(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND) - calendar.get(Calendar.SECOND));
        calendar.add(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND) - calendar.get(Calendar.MILLISECOND));
        return calendar;
    }

    /** Stores the custom start date */
	public static void setCustomStartDate(Context context, long date) {
		// commit() writes synchronously and returns whether it succeeded, but the result is
		// ignored here.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("customStartDate", date).commit();
	}

	/** Stores the custom end date in milliseconds */
	public static void setCustomEndDate(Context context, long date) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("customEndDate", date).commit();
	}

	/** Constructs a data range with the given id and period provider. */
	public DataRange(int id, PeriodProvider period) {
		this.trigger = period;
        this.id = id;
	}

	/** Returns the unique identification for this range */
	public int getId() {
		return id;
	}

	/** Returns the start of the range in milliseconds */
	public long getStartMillis(Context context) {
		// Only a null trigger falls back to the fixed bounds. Otherwise each call asks the trigger
		// again, with index 0 as the start and 1 as the end.
		return trigger == null ? customStartMillis : trigger.getPeriodBounds(context)[0];
	}
	
	/** Returns the end of the range in milliseconds */
	public long getEndMillis(Context context) {
		return trigger == null ? customEndMillis : trigger.getPeriodBounds(context)[1];
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match DataRange(Parcel). The trigger goes through
		// writeSerializable, so every PeriodProvider must be Serializable.
		dest.writeInt(id);
		dest.writeLong(customStartMillis);
		dest.writeLong(customEndMillis);
		dest.writeSerializable(trigger);
	}
	
	/**
	 * Reads in the order written: id, start, end, trigger.
	 */
	DataRange(Parcel parcel) {
		id = parcel.readInt();
		customStartMillis = parcel.readLong();
		customEndMillis = parcel.readLong();
		trigger = (PeriodProvider) parcel.readSerializable();
	}
	
	public static final Creator<DataRange> CREATOR = new DataRangeCreator(); 
}
