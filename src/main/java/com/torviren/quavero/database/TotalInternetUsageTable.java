package com.torviren.quavero.database;

import static com.torviren.quavero.util.Constants.areaKey;
import static com.torviren.quavero.util.Constants.countryKey;
import static com.torviren.quavero.util.Constants.subAreaKey;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TotalInternetUsageTable extends DbTable {

    public static final Uri uri = Uri.parse("content://data");

    private static final ColumnDef[] columns = {
            new ColumnDef("_id", SqlType.INTEGER, "PRIMARY KEY"),
            new ColumnDef("date", SqlType.INTEGER),
            new ColumnDef("bytes_tx", SqlType.INTEGER),
            new ColumnDef("bytes_rx", SqlType.INTEGER),
            new ColumnDef("mobile_bytes_tx", SqlType.INTEGER),
            new ColumnDef("mobile_bytes_rx", SqlType.INTEGER),
            new ColumnDef("network_type", SqlType.TEXT),
            new ColumnDef(subAreaKey, SqlType.TEXT),
            new ColumnDef(areaKey, SqlType.TEXT),
            new ColumnDef(countryKey, SqlType.TEXT)
    };

    /**
     * At most one row may exist per exact "date" value.
     */
    private static final String[][] uniqueConstraints = {{"date"}};

    public TotalInternetUsageTable(Context context, UsageDatabase helper) {
        super(helper, "TotalInternetUsage", columns, uniqueConstraints, uri);
    }

    @Override
    protected void onSchemaReady(Context context, SQLiteDatabase db) {
        super.onSchemaReady(context, db);

        // Passes db straight through so that insertRow writes to this connection instead of
        // opening the writable database itself.
        TotalUsageModel.saveUsage(context, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Applies every step between the old and new version in order. For example, going from 2
        // to 4 adds network_type, then adds the three location columns. Creating the table already
        // makes every current column, so no later step runs after it.
        for (int version = oldVersion + 1; version <= newVersion; ++version) {
            switch (version) {
                case 2:
                    createTable(db);
                    return;
                case 3:
                    db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN network_type " + SqlType.TEXT);
                    break;
                // Version 4 adds all three location columns together. columns must list the same
                // columns so fresh installs match upgraded ones.
                case 4: {
                    db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + subAreaKey + " " + SqlType.TEXT);
                    db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + areaKey + " " + SqlType.TEXT);
                    db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + countryKey + " " + SqlType.TEXT);
                }
                break;
            }
        }
    }

    @Override
    protected void onDatabaseOpened(Context context, SQLiteDatabase db) {
        super.onDatabaseOpened(context, db);

        InternetUsageTable.update(context);
    }

    public static void saveSnapshot(Context context) {

        TemporaryUsage.saveTemporaryUsage(context);
    }

    public static void flushUsage(Context context) {

        // A null context makes this a no-op. The stored last readings are zeroed before the
        // pending delta is written as a row.
        if (context != null) {
            TotalUsageModel.reset(context);
            TemporaryUsage.flushTemporaryUsage(context);
        }
    }

    public static void recordUsage(Context context) {

        TotalUsageModel.recordUsage(context);
    }

    // True when any of the deltas is above 4 KB.
    static boolean exceedsMinimum(long totalTx, long totalRx, long mobileTx, long mobileRx) {

        // The comparison is strict: a delta of exactly 4096 on every counter does not pass.
        return totalTx > 4096L || totalRx > 4096L ||
                mobileTx > 4096L || mobileRx > 4096L;
    }
}
