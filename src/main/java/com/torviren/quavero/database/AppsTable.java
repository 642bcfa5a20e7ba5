/*
 * Defines the Apps table, keyed by an integer _id and holding uid, name and package_name, and
 * offers an upsert keyed by package name. upsertApp looks up the row whose package_name matches,
 * then either inserts a new row or rewrites the matching one, and returns that row's _id. The
 * shared UsageDatabase is flushed after every call, whether it succeeds or throws.
 */
package com.torviren.quavero.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

public class AppsTable extends DbTable {

    private static final ColumnDef[] COLUMNS = {
            new ColumnDef("_id", SqlType.INTEGER, "PRIMARY KEY"),
            new ColumnDef("uid", SqlType.INTEGER),
            new ColumnDef("name", SqlType.TEXT),
            new ColumnDef("package_name", SqlType.TEXT),
    };

    AppsTable(Context context, UsageDatabase helper) {
        super(helper, "Apps", COLUMNS, new String[][]{{"package_name"}});
    }

    /**
     * Returns the existing _id for a known package, or the id from SQLiteDatabase.insert for a new
     * one, which is -1 when the insert fails.
     */
    public long upsertApp(Context context, int uid, String name, String packageName) {

        final String[] editableCols = {"_id", "uid", "name"};
        final String q = SQLiteQueryBuilder.buildQueryString(false, "Apps", editableCols,
                String.format(" %s = ? ", "package_name"), null, null, null, null);

        ContentValues appValues = null;

        UsageDatabase updHelper = UsageDatabase.getInstance(context);
        SQLiteDatabase db = updHelper.getRawReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(q, new String[]{packageName});

            // Only the first matching row is used.
            if (cursor.moveToFirst()) {

                appValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, appValues);
            }

            cursor.close();

            long id;

            ContentValues tempAppValues = new ContentValues();
            tempAppValues.put("uid", uid);
            // A null name is stored as an empty string.
            tempAppValues.put("name", name == null ? "" : name);
            tempAppValues.put("package_name", packageName);

            if (appValues == null) {

                id = db.insert("Apps", null, tempAppValues);
            } else {

                // An existing row keeps its _id; the update rewrites uid, name and package_name.
                id = appValues.getAsLong("_id");

                final String where = String.format("%s = ?", "_id");

                final String[] whereArgs = {appValues.getAsString("_id")};

                db.update("Apps", tempAppValues, where, whereArgs);
            }

            return id;
        } finally {
            UsageDatabase.getInstance(context).flush();
        }
    }
}
