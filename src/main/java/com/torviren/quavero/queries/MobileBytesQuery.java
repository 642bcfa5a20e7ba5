/*
 * Builds the query that totals transmitted and received mobile bytes from the singleton's
 * mobileBytesTable over a date window.
 */
package com.torviren.quavero.queries;

import android.content.Context;

import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.SqlExpression;
import com.torviren.quavero.util.SqlSelectBuilder;

public class MobileBytesQuery {

    /**
     * The window is half-open: a row dated exactly since is counted and one dated until is not, so
     * adjacent windows do not overlap.
     */
    public static SqlSelectBuilder buildTrafficQuery(Context context, String since, String until) {
        DbTable dataUsageTable = UsageDatabase.getInstance(context).mobileBytesTable;

        // SQL in pseudocode:
        // SELECT SUM(mobile_bytes_tx) as mobile_bytes_txs, SUM(mobile_bytes_rx) as mobile_bytes_rxs
        // FROM mobileBytesTable WHERE date >= since AND date < until
        return SqlSelectBuilder.create()
                .addExpression(SqlExpression.sum("mobile_bytes_tx").alias("mobile_bytes_txs"))
                .addExpression(SqlExpression.sum("mobile_bytes_rx").alias("mobile_bytes_rxs"))
                .fromTable(dataUsageTable)
                .whereGreaterOrEqual("date", since)
                .and()
                .whereLessThan("date", until);
    }

}
