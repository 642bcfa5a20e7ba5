/*
 * Maps a range type code to a group-by level and computes the start and end milliseconds of that
 * range from the current time. Both range methods switch on the mapped level rather than the raw
 * type.
 */
package com.torviren.quavero.phone;

import android.util.SparseIntArray;

import com.torviren.quavero.util.DateUtils2;

import java.util.Calendar;
import java.util.Locale;

public class DateRangeUtil {

    /**
     * Type 0 maps to level 0, type 1 to level 2 and type 2 to level 5. SparseIntArray.get returns
     * 0 for any other type, so unknown types behave like type 0.
     */
    static SparseIntArray typeToGroupBy = new SparseIntArray();

    static {
        typeToGroupBy.append(0, 0);
        typeToGroupBy.append(1, 2);
        typeToGroupBy.append(2, 5);
    }

    public static int toGroupBy(int type) {
        return typeToGroupBy.get(type);
    }

    public static long getRangeStart(int type) {
        Calendar current = Calendar.getInstance(Locale.US);
        switch (typeToGroupBy.get(type)) {
            case 0:
                // Level 0 starts six days back at midnight. Together with getRangeEnd this gives
                // seven whole days: if today is the 10th, the range runs from the 4th at 00:00 up
                // to the 11th at 00:00.
                current.add(Calendar.DAY_OF_YEAR, -6);
                current.setTimeInMillis(DateUtils2.startOfDay(current.getTimeInMillis()));
                break;
            case 2:
                current.setTimeInMillis(DateUtils2.startOfMonth(current.getTimeInMillis()));
                break;
            case 4:
                current.setTimeInMillis(DateUtils2.startOfYear(current.getTimeInMillis()));
                break;
            case 5:
                // Level 5 starts at the beginning of the year five years back. With getRangeEnd's
                // start of next year, the range covers six calendar years.
                current.add(Calendar.YEAR, -5);
                current.setTimeInMillis(DateUtils2.startOfYear(current.getTimeInMillis()));
                break;
        }
        return current.getTimeInMillis();
    }

    public static long getRangeEnd(int type) {
        Calendar current = Calendar.getInstance(Locale.US);
        switch (typeToGroupBy.get(type)) {
            case 0:
                // Ends are exclusive: the start of the next day, month or year.
                current.add(Calendar.DAY_OF_MONTH, 1);
                return DateUtils2.startOfDay(current.getTimeInMillis());
            case 2:
                current.add(Calendar.MONTH, 1);
                return DateUtils2.startOfMonth(current.getTimeInMillis());
            case 5:
                current.add(Calendar.YEAR, 1);
                return DateUtils2.startOfYear(current.getTimeInMillis());
        }
        // A level with no case here returns the current instant.
        return current.getTimeInMillis();
    }

}
