/*
 * Defines the STD table of dialing codes keyed by numeric code, with static helpers to insert a
 * StdCode and to read codes for a carrier and circle pair. onUpgrade creates the table when an
 * upgrade passes version 4. Reads go through SqlSelectBuilder against usageDatabase.networkTable
 * and turn each row back into a StdCode.
 */
package com.torviren.quavero.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torviren.quavero.util.SqlSelectBuilder;

import java.util.ArrayList;
import java.util.List;

public class StdCodeTable extends DbTable
{
    private static final ColumnDef[] columns = {
            new ColumnDef("numeric_code", SqlType.TEXT, "PRIMARY KEY"),
            new ColumnDef("carrier_name", SqlType.TEXT),
            new ColumnDef("carrier_code", SqlType.TEXT),
            new ColumnDef("circle_name", SqlType.TEXT),
            new ColumnDef("circle_code", SqlType.TEXT),
            new ColumnDef("iso_code", SqlType.TEXT)
    };
    /**
     * Unique key sets passed to DbTable: the carrier and circle pair, and the numeric code on its
     * own.
     */
    private static final String[][] uniqueKeys = new String[][]{
            new String[]{"carrier_code", "circle_code"},
            new String[]{"numeric_code"}
    };

    StdCodeTable(Context context, UsageDatabase usageDatabase)
    {
        super(usageDatabase, "STD", columns, uniqueKeys);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {
        // Each version after oldVer up to newVer is visited in turn; upgrading from 2 to 5 runs 3,
        // 4 and 5 and creates the table at 4, while upgrading from 4 to 5 creates nothing.
        for (int ver = oldVer + 1; ver <= newVer; ver++)
        {
            switch (ver)
            {
                case 4:
                    createTable(db);
                    break;
            }
        }
    }

    public static void insertStdCode(Context context, SQLiteDatabase db, StdCode stdCode)
    {
        ContentValues values = new ContentValues();
        values.put("numeric_code", stdCode.numericCode);
        values.put("carrier_name", stdCode.carrierName);
        values.put("carrier_code", stdCode.carrierCode);
        values.put("circle_name", stdCode.circleName);
        values.put("circle_code", stdCode.circleCode);
        values.put("iso_code", stdCode.isoCode);
        // SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure such as a
        // repeated numeric_code, and that result is not checked.
        db.insert("STD", null, values);
    }

    public static List<StdCode> queryStdCodes(Context context, String carrierCode, String circleCode)
    {
        UsageDatabase usageDatabase = UsageDatabase.getInstance(context);
        SQLiteDatabase db = usageDatabase.getReadableDatabase();
        Cursor cursor = SqlSelectBuilder.create().fromTable(usageDatabase.networkTable)
                .addColumn("*")
                .whereEquals("carrier_code", carrierCode)
                .and()
                .whereEquals("circle_code", circleCode)
                .query(db);

        try
        {
            // Presizes the list from the row count; a null cursor yields an empty list.
            List<StdCode> codes = new ArrayList<>(cursor == null ? 0 : cursor.getCount());
            if (cursor != null && cursor.moveToFirst())
            {
                // Column indexes are looked up once, before iterating the rows.
                int ixNumericCode = cursor.getColumnIndex("numeric_code");
                int ixCarrierName = cursor.getColumnIndex("carrier_name");
                int ixCarrierCode = cursor.getColumnIndex("carrier_code");
                int ixCircleName = cursor.getColumnIndex("circle_name");
                int ixCircleCode = cursor.getColumnIndex("circle_code");
                int ixIsoCode = cursor.getColumnIndex("iso_code");
                do
                {
                    StdCode code = new StdCode(cursor.getString(ixNumericCode),
                            cursor.getString(ixCarrierName),
                            cursor.getString(ixCarrierCode),
                            cursor.getString(ixCircleName),
                            cursor.getString(ixCircleCode),
                            cursor.getString(ixIsoCode));

                    codes.add(code);
                    // Thread.interrupted clears the interrupt flag; an interrupted caller gets
                    // null instead of a partial list, and finally still closes the cursor.
                    if (Thread.interrupted())
                        return null;
                } while (cursor.moveToNext());
            }

            return codes;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }
}
