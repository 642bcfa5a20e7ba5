/*
 * Turns a call-log cursor into a MatrixCursor with two rows per week, one for incoming and one for
 * outgoing calls. Each source row becomes a TimedEntry whose height is the integer read by the
 * supplied GroupKeyReader. Entries are grouped by week of month with WeekKeyFunction, then each
 * week is grouped by call type with TypeKeyFunction. The heights of types 1 and 2 are summed into
 * the durationSum column.
 */
package com.torviren.quavero.phone;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.torviren.quavero.util.ListGrouper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CallCountCursorBuilder {
    public static Cursor buildGroupedCursor(Cursor cursor, GroupKeyReader keyReader) {
        MatrixCursor counts = new MatrixCursor(new String[] {
                "first_group_by", "durationSum", "type"
        });
        List<TimedEntry> entries = new ArrayList<TimedEntry>();
        // An empty cursor skips the loop, so the result has its three columns and no rows.
        if (cursor.moveToFirst()) {
            int typeCol = cursor.getColumnIndex("type");
            int timeCol = cursor.getColumnIndex("date");
            do {
                TimedEntry entry = new TimedEntry();
                // The value read here is summed later rather than used as a grouping key, so it
                // acts as the per-call amount.
                entry.height = keyReader.readGroupKey(cursor);
                entry.type = cursor.getInt(typeCol);
                entry.timestamp = cursor.getLong(timeCol);
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        WeekKeyFunction weekKey = new WeekKeyFunction();
        TypeKeyFunction typeKey = new TypeKeyFunction();
        // The week key is only WEEK_OF_MONTH, so entries with the same week number in different
        // months land in one group.
        Map<Integer, List<TimedEntry>> weeklyGroup = ListGrouper.groupBy(entries, weekKey);
        for (Integer weekNumber : weeklyGroup.keySet()) {
            Map<Integer, List<TimedEntry>> typeGroups = ListGrouper.groupBy(weeklyGroup.get(weekNumber),
                    typeKey);
            int incomingCount = 0;
            // Only types 1 and 2 are read; entries of any other type are left out of the sums.
            List<TimedEntry> incoming = typeGroups.get(1);
            if (incoming != null) {
                for (GraphEntry entry : incoming) {
                    incomingCount += entry.height;
                }
            }
            // This row is added even when the week has no calls of this type. Each week then
            // yields exactly two rows, with 0 for a missing type.
            counts.addRow(new Object[] {
                    weekNumber, incomingCount, 1
            });
            int outgoingCount = 0;
            List<TimedEntry> outgoing = typeGroups.get(2);
            if (outgoing != null) {
                for (GraphEntry entry : outgoing) {
                    outgoingCount += entry.height;
                }
            }
            counts.addRow(new Object[] {
                    weekNumber, outgoingCount, 2
            });
        }
        return counts;
    }
}
