/*
 * Stores friends-and-family phone numbers per tariff in the TariffsFnf table, using the column and
 * unique-key definitions and the database helper of TariffsTable. Creating the table also creates
 * the TariffsFnfView built from it. replaceNumbers runs a delete and an insert for one tariff in
 * one transaction.
 */
package com.torviren.quavero.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torviren.quavero.tariff.FnfFragment;

public class TariffsFnfTable extends DbTable
{
    final TariffsTable tariffTable;
    private final TariffsFnfView observer;

    public TariffsFnfTable(TariffsTable tariffsTable)
    {
        super(tariffsTable.helper2, "TariffsFnf", TariffsTable.fnfColumns, TariffsTable.fnfUniqueKeys);
        tariffTable = tariffsTable;
        observer = new TariffsFnfView(this);
    }

    @Override
    protected void createTable(SQLiteDatabase db)
    {
        super.createTable(db);
        observer.createTable(db);
    }

    @Override
    public String toString()
    {
        return observer.toString();
    }

    boolean insertNumbers(SQLiteDatabase db, long tariffId, FnfFragment.PhoneNumber... numbers)
    {
        boolean succeeded = true;
        ContentValues values = new ContentValues();
        values.put("tariff_id", tariffId);

        db.beginTransaction();
        try
        {
            for (FnfFragment.PhoneNumber number : numbers)
            {
                values.put("normalized_number", number.normalizedNumber);
                // One ContentValues is reused, so tariff_id stays set while normalized_number is
                // overwritten for each number. insertOrThrow throws on a conflict, such as a
                // number repeated for the same tariff, and the transaction then ends without
                // success.
                succeeded &= db.insertOrThrow("TariffsFnf", null, values) >= 0;
            }

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }

        return succeeded;
    }

    boolean deleteNumbers(SQLiteDatabase db, long tariffId)
    {
        try
        {
            // Returns false both when no rows matched and when SQLite raised an error.
            return db.delete("TariffsFnf", "tariff_id = ?", new String[]{Long.toString(tariffId)}) > 0;
        } catch (SQLiteException e)
        {
            return false;
        }
    }

    boolean replaceNumbers(SQLiteDatabase db, long tariffId, FnfFragment.PhoneNumber... numbers)
    {
        boolean succeeded;

        db.beginTransaction();
        try
        {
            // The delete result is ignored, so a tariff with no numbers still gets the new ones,
            // and an empty array leaves it with none. Both calls join this outer transaction, so a
            // failed insert also rolls back the delete.
            deleteNumbers(db, tariffId);
            succeeded = insertNumbers(db, tariffId, numbers);

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }

        return succeeded;
    }
}
