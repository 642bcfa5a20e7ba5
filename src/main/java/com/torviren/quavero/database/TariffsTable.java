/*
 * Defines the Tariffs table of call, SMS and data package prices and manages each tariff together
 * with its friends-and-family numbers in fnfTable. Insert, delete and update each wrap the tariff
 * row and its numbers in one transaction and call notifyChange only after a tariff row actually
 * changed. Prices are kept as integers in hundredths, converted by the toHundredths and
 * fromHundredths helpers. When the schema is ready a zero-priced default package row is inserted.
 */
package com.torviren.quavero.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torviren.quavero.tariff.FnfFragment;

public class TariffsTable extends DbTable
{
    private static final ColumnDef[] columns = new ColumnDef[]{
            new ColumnDef("_id", SqlType.INTEGER, "PRIMARY KEY AUTOINCREMENT"),
            new ColumnDef("package_name", SqlType.TEXT),
            new ColumnDef("package_peak_hours_same_network", SqlType.INTEGER),
            new ColumnDef("package_off_peak_hours_same_network", SqlType.INTEGER),
            new ColumnDef("package_peak_hours_other_network", SqlType.INTEGER),
            new ColumnDef("package_off_peak_hours_other_network", SqlType.INTEGER),
            new ColumnDef("call_charging_pulse", SqlType.INTEGER),
            new ColumnDef("package_sms", SqlType.INTEGER),
            new ColumnDef("package_gprs", SqlType.INTEGER),
            new ColumnDef("package_mms", SqlType.INTEGER),
            new ColumnDef("package_free_minutes", SqlType.INTEGER),
            new ColumnDef("package_free_sms", SqlType.INTEGER),
            new ColumnDef("package_free_gprs", SqlType.INTEGER),
            new ColumnDef("line_rent", SqlType.INTEGER),
            new ColumnDef("tax_federal_excise_duty", SqlType.INTEGER),
            new ColumnDef("tax_withholding", SqlType.INTEGER),
            new ColumnDef("pacakge_friends_and_family", SqlType.INTEGER)
    };

    /**
     * tariff_id references Tariffs with cascading delete and update, so the Tariffs table has to
     * exist before this one is created.
     */
    static final ColumnDef[] fnfColumns = new ColumnDef[]{
            new ColumnDef("tariff_id", SqlType.INTEGER, String.format("REFERENCES %s ON DELETE CASCADE ON UPDATE CASCADE", "Tariffs")),
            new ColumnDef("normalized_number", SqlType.TEXT)
    };

    static final String[][] fnfUniqueKeys = new String[][]{
            new String[]{ "tariff_id", "normalized_number"}
    };

    // fnf columns followed by the contacts columns
    static final ColumnDef[] fnfViewColumns = new ColumnDef[fnfColumns.length + ContactsTable.columns.length];

    static
    {
        // fnfViewColumns is sized to both arrays together, so these two copies fill it exactly.
        System.arraycopy(fnfColumns, 0, fnfViewColumns, 0, fnfColumns.length);
        System.arraycopy(ContactsTable.columns, 0, fnfViewColumns, fnfColumns.length, ContactsTable.columns.length);
    }

    private static final String whereId = String.format("%s = ?", "_id");

    public final TariffsFnfTable fnfTable;
    final UsageDatabase helper2;

    public TariffsTable(UsageDatabase helper)
    {
        super(helper, "Tariffs", columns);
        // helper2 must be set before TariffsFnfTable is built, because that constructor reads
        // tariffsTable.helper2.
        helper2 = helper;
        fnfTable = new TariffsFnfTable(this);
    }

    @Override
    protected void createTable(SQLiteDatabase db)
    {
        super.createTable(db);
        // The fnf table, and its view with it, is created after Tariffs because tariff_id
        // references it.
        fnfTable.createTable(db);
    }

    @Override
    protected void onSchemaReady(Context context, SQLiteDatabase db)
    {
        super.onSchemaReady(context, db);
        //create default empty package
        ContentValues defaultTariff = new ContentValues();
        putDefaults(defaultTariff);
        // Adds the default package row each time DbTable reports the schema ready.
        db.insert("Tariffs", null, defaultTariff);
    }

    public static void putDefaults(ContentValues values)
    {
        // call_charging_pulse and pacakge_friends_and_family are not set here.
        values.put("package_name", "DEFAULT PACKAGE");
        values.put("package_peak_hours_same_network", 0);
        values.put("package_off_peak_hours_same_network", 0);
        values.put("package_peak_hours_other_network", 0);
        values.put("package_off_peak_hours_other_network", 0);
        values.put("package_sms", 0);
        values.put("package_gprs", 0);
        values.put("package_mms", 0);
        values.put("package_free_minutes", 0);
        values.put("package_free_sms", 0);
        values.put("package_free_gprs", 0);
        values.put("line_rent", 0);
        values.put("tax_federal_excise_duty", 0);
        values.put("tax_withholding", 0);
    }

    public static int toHundredths(float value)
    {
        // The cast truncates toward zero: 2.559 becomes about 255.9 and then 255.
        return (int) (100 * value);
    }

    public static float fromHundredths(int value)
    {
        // Float division, so 255 becomes 2.55.
        return ((float) value) / 100;
    }

    /**
     * Multiplies by 100 without bounding, so 5 gives 500. Values above 21474836 overflow and wrap.
     */
    public static int toHundredths(int value)
    {
        return value * 100;
    }

    public long insertTariff(ContentValues tariffValues, FnfFragment.PhoneNumber... fnfNumbers)
    {
        // Returns -1 without opening a transaction when no values are given.
        if (tariffValues == null)
            return -1;

        long tariffId;

        SQLiteDatabase db = helper2.getWritableDatabase();
        db.beginTransaction();
        try
        {
            tariffId = db.insertOrThrow("Tariffs", null, tariffValues);

            // Numbers are added inside the tariff's transaction, so a failing number insert also
            // rolls back the tariff row.
            if (tariffId >= 0 && fnfNumbers != null)
                fnfTable.insertNumbers(db, tariffId, fnfNumbers);

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }

        // Listeners are notified only after the transaction has ended.
        if (tariffId >= 0)
            notifyChange();

        return tariffId;
    }

    /**
     * @param ids ids of rows to delete
     * @return number of rows deleted
     */
    public int deleteTariffs(long... ids)
    {
        if (ids == null || ids.length == 0)
            return 0;

        // For ids {4, 7, 9} this builds "_id IN (?, ?, ?)" with the arguments "4", "7" and "9".
        StringBuilder where = new StringBuilder("?");
        String[] whereArgs = new String[ids.length];

        for (int i = 0; i < ids.length; i++)
        {
            if (i > 0)
                where.append(", ?");
            whereArgs[i] = Long.toString(ids[i]);
        }

        where.insert(0, String.format("%s IN (", "_id"));
        where.append(")");

        int rowsDeleted;

        SQLiteDatabase db = helper2.getWritableDatabase();
        db.beginTransaction();
        try
        {
            rowsDeleted = db.delete("Tariffs", where.toString(), whereArgs);

            // When any row was deleted, numbers are deleted for every requested id, inside the
            // same transaction.
            for (long id : ids)
                if (rowsDeleted > 0)
                    fnfTable.deleteNumbers(db, id);

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }

        if (rowsDeleted > 0)
            notifyChange();

        return rowsDeleted;
    }

    /**
     * @param values     values to update or null to only update fnf numbers
     * @param fnfNumbers can be empty. Replaces old set of numbers completely.
     * @return whether the tariff or its fnf numbers were updated
     */
    public boolean updateTariff(long tariffId, ContentValues values, FnfFragment.PhoneNumber... fnfNumbers)
    {
        SQLiteDatabase db = helper2.getWritableDatabase();
        boolean updated = false;
        if (values != null)
        {
            db.beginTransaction();
            try
            {
                // A zero-row update means no tariff has that id, and the numbers are then left
                // untouched.
                updated = db.update("Tariffs", values, whereId, new String[]{Long.toString(tariffId)}) > 0;

                if (updated && fnfNumbers != null)
                    fnfTable.replaceNumbers(db, tariffId, fnfNumbers);

                db.setTransactionSuccessful();
            } finally
            {
                db.endTransaction();
            }

            if (updated)
                notifyChange();
        }
        //only update fnf numbers
        else if (fnfNumbers != null)
            updated = fnfTable.replaceNumbers(db, tariffId, fnfNumbers);

        return updated;
    }
}
