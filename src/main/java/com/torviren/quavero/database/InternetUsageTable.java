package com.torviren.quavero.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

/**
 * Table "InternetUsage": the bytes each app sent and received since the previous row of it,
 * filled by AppUsageStore from the traffic counters. usageView joins it to the apps.
 */
public class InternetUsageTable extends DbTable {

    static final ColumnDef[] columnDefs = {
            new ColumnDef("_id", SqlType.INTEGER, "PRIMARY KEY"),
            new ColumnDef("date", SqlType.INTEGER),
            new ColumnDef("bytes_tx", SqlType.INTEGER),
            new ColumnDef("bytes_rx", SqlType.INTEGER),
            new ColumnDef("app_id", SqlType.INTEGER)
    };

    public final InternetUsageView usageView;

    InternetUsageTable(Context context, UsageDatabase helper) {
        super(helper, "InternetUsage", columnDefs, new String[][]{{"date"}, {"app_id"}});
        usageView = new InternetUsageView(this, helper, columnDefs);
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        super.createTable(db);
        usageView.createTable(db);
    }

    /**
     * Cursors on usageView hear of the change too.
     */
    @Override
    public void notifyChange() {
        super.notifyChange();
        usageView.notifyChange();
    }

    /**
     * Records the apps' traffic on a background thread, so it can be called while the database is
     * being opened.
     */
    public static void update(final Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                updateUsage(context);
            }
        });
    }

    /**
     * Records the traffic of every app since the last call.
     */
    public static void updateUsage(Context context) {
        AppUsageStore.updateUsage(context);
    }

    public static void refreshUsage(Context context) {
        updateUsage(context);
    }
}
