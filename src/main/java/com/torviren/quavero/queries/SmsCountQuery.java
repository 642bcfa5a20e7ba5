package com.torviren.quavero.queries;

import android.content.Context;

import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.SqlExpression;
import com.torviren.quavero.util.SqlSelectBuilder;

public class SmsCountQuery {

    /**
     * Counts type 1 and type 2 messages in the half-open window [since, until). A type with no
     * messages yields no row rather than a zero count.
     */
    public static SqlSelectBuilder buildSmsCountQuery(Context context, String since, String until) {
        DbTable smsTable = UsageDatabase.getInstance(context).smsTable;

        // SQL in pseudocode:
        // SELECT count(*) as totalSms, type FROM smsTable
        // WHERE date >= since and date < until and (type = 1 or type = 2)
        // GROUP BY type
        return SqlSelectBuilder.create()
                .addExpression(SqlExpression.count("*").alias("totalSms"))
                .addColumn("type")
                .fromTable(smsTable)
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
