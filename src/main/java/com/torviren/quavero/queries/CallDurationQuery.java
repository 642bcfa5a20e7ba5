package com.torviren.quavero.queries;

import android.content.Context;

import com.torviren.quavero.database.CallsTable;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.util.SqlExpression;
import com.torviren.quavero.util.SqlSelectBuilder;

public class CallDurationQuery {

    /**
     * The window is half-open: since is included, until is not. Calls with zero duration are
     * excluded. pulse_duration is summed, not duration. Only types 1 and 2 produce rows, one per
     * type, and a type with no calls gives no row.
     */
    public static SqlSelectBuilder buildDurationSumQuery(Context context, String since, String until) {
        DbTable callsTable = CallsTable.getTable(context);

        // SQL in pseudocode:
        // SELECT SUM(pulse_duration) as durationSum, type FROM callsTable
        // WHERE duration > 0 and date >= since and date < until and (type = 1 or type = 2)
        // GROUP BY type
        return SqlSelectBuilder.create()
                .addExpression(SqlExpression.sum("pulse_duration").alias("durationSum"))
                .addColumn("type")
                .fromTable(callsTable)
                .whereGreaterThan("duration", 0)
                .and()
                .whereGreaterOrEqual("date", since)
                .and()
                .whereLessThan("date", until)
                .and()
                .openGroup()
                .whereEquals("type", 1)
                .or()
                .whereEquals("type", 2)
                .closeGroup()
                .groupBy("type");
    }
}
