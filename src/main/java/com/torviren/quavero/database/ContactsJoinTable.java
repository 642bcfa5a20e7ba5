/*
 * Keeps a local copy of a content provider's rows in its own table and reads them through a
 * companion view that LEFT JOINs the Contacts table by number. createTable builds the table, the
 * view and a unique (number, date, type) index. It then copies every provider row that has a
 * number and passes optional per-number override values to ContactsTable.applyLookupResults.
 * shouldSkipRow makes sure each incoming number reaches the Contacts table, and, once, the numbers
 * that lack a normalized match. Queries, aliases and toString go to the view, and notifyChange
 * reaches both.
 */
package com.torviren.quavero.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.torviren.quavero.util.UriUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A DbTable that copies rows from a content provider and exposes them through
 * a view joined with the Contacts table, which adds the contact columns
 * (lookup_uri, display_name, contact_number, photo_id, ...).
 */
class ContactsJoinTable extends DbTable {
    final ContactsTable contactsTable;

    /**
     * The table's own name, used in its SQL; the view takes this name with an _view suffix.
     */
    final String tableName2;
    private final DbTable view;
    final String numberColumn;
    private final Uri uri;
    /**
     * Maps a provider column to the Contacts column it fills. It is empty when no overrides were
     * passed; otherwise it also maps numberColumn to original_number.
     */
    private final Map<String, String> overrideMap;
    private final ColumnDef[] tableColumns;

    public ContactsJoinTable(ContactsTable contactsTable, final String tableName, ColumnDef[] columns,
                             String numberColumn, String[][] joins, Uri uri, Map overrides) {
        this(contactsTable, tableName, columns, numberColumn, joins, uri, null, null, overrides);
    }

    /**
     * Constructor.
     * @param contactsTable
     * @param tableName
     * @param columns Columns of the table; the columns of the Contacts table are added
     *   in front of them for the view.
     * @param numberColumn The name of the column that contains the phone number.
     */
    public ContactsJoinTable(ContactsTable contactsTable, final String tableName, final ColumnDef[] columns,
                             String numberColumn, String[][] joins, Uri uri, String where,
                             String[] whereArgs, Map overrides) {
        super(contactsTable.databaseHelper, tableName, columns, joins, uri, where, whereArgs);
        this.contactsTable = contactsTable;
        this.tableName2 = tableName;
        this.tableColumns = columns;
        this.numberColumn = numberColumn;
        this.uri = uri;
        if (overrides == null) {
            overrideMap = Collections.emptyMap();
        } else {
            Map<String, String> map = new HashMap<String, String>(overrides);
            // Mapping the number column to original_number makes each override set carry the
            // number it belongs to; createTable also copies that value into contact_number.
            map.put(numberColumn, "original_number");
            overrideMap = Collections.unmodifiableMap(map);
        }

        // View columns are the Contacts columns first, then the table's; with 8 Contacts columns
        // and 5 table columns the array holds 13, the table's starting at index 8.
        final ColumnDef[] viewColumns = new ColumnDef[ContactsTable.columns.length + columns.length];
        System.arraycopy(ContactsTable.columns, 0, viewColumns, 0, ContactsTable.columns.length);
        System.arraycopy(columns, 0, viewColumns, ContactsTable.columns.length, columns.length);
        view = new ContactsViewTable(this, tableName + "_view", viewColumns);
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        super.createTable(db);
        // The view is created after the table it selects from, and the key before any row is
        // copied, so the copy already has to obey it.
        view.createTable(db);
        createKey(db);

        // Copy the source rows and collect the override values per number
        final String[] dataColumns = getDataColumnNames();
        final int originalColumnCount = dataColumns.length;
        // The projection is the data columns followed by the override source columns; example: 4
        // data columns and 2 override keys give 6 names, with the keys at 4 and 5.
        final String[] columns = new String[originalColumnCount + overrideMap.size()];
        System.arraycopy(dataColumns, 0, columns, 0, originalColumnCount);
        int i = 0;
        for (final String column : overrideMap.keySet()) {
            columns[i++ + originalColumnCount] = column;
        }

        // Rows come in _id order; with a null cursor nothing is copied and applyLookupResults is
        // not called.
        final Cursor cursor = getContext().getContentResolver().query(
                uri, columns, null, null, BaseColumns._ID);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int numberIndex = cursor.getColumnIndexOrThrow(numberColumn);
                    final ContentValues values = new ContentValues(cursor.getColumnCount());
                    // The address cached for this uri is fetched once and passed to putAddress for
                    // every copied row.
                    final Address address = AddressProvider.getCachedAddress(getContext(), uri);
                    final Map<String, ContentValues> overrides = new HashMap<String, ContentValues>();
                    do {
                        final String number = cursor.getString(numberIndex);
                        // Inside a do-while, continue jumps to moveToNext, so a row without a
                        // number is skipped rather than ending the copy.
                        if (number == null) continue;
                        for (i = 0; i < originalColumnCount; i++) {
                            // Cursor index i matches columns[i] because the projection fixes the
                            // order; every value is copied as a string.
                            values.put(columns[i], cursor.getString(i));
                        }
                        putAddress(values, address);
                        // The unique key already exists, so a source row repeating the number,
                        // date and type of a copied row makes insertOrThrow throw, and the finally
                        // block still closes the cursor.
                        db.insertOrThrow(tableName2, null, values);
                        // The same ContentValues is reused for the next row, so it is emptied
                        // after each insert.
                        values.clear();

                        if (!overrideMap.isEmpty()) {
                            ContentValues overridedValues = new ContentValues();
                            for (i = originalColumnCount; i < columns.length; i++) {
                                final String columnName = columns[i];
                                final String columnNameOut = overrideMap.get(columnName);
                                final int columnIndex = cursor.getColumnIndexOrThrow(columnName);

                                if (columnNameOut.equals("lookup_uri")) {
                                    final Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(columnIndex));
                                    overridedValues.put(columnNameOut, UriUtils.toUriString(lookupUri));
                                } else {
                                    final String value = cursor.getString(columnIndex);
                                    overridedValues.put(columnNameOut, value);
                                    if (columnNameOut.equals("original_number")) {
                                        overridedValues.put("contact_number", value);
                                    }
                                }
                            }
                            // A later row with the same number replaces the earlier set, so each
                            // number ends with the overrides of its last row in _id order.
                            overrides.put(number, overridedValues);
                        }
                    } while (cursor.moveToNext());

                    // All override sets are applied in one call after the copy; with an empty
                    // overrideMap the map passed is empty.
                    contactsTable.applyLookupResults(db, overrides, true, false);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A row of the call log or of the SMS provider is one call or message: its number, date and
     * type are the key by which UsageDatabase.copyTables skips a row already present.
     */
    private void createKey(SQLiteDatabase db) {
        // Example: for a table named log whose number column is number, this runs CREATE UNIQUE
        // INDEX log_key ON log (number, date, type).
        db.execSQL(String.format("CREATE UNIQUE INDEX %1$s_key ON %1$s (%2$s, date, type)", tableName2, numberColumn));
    }

    /**
     * Version 5 adds the key; rows that a restore had already doubled are dropped first.
     */
    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 5 && newVersion >= 5) {
            // Keeps the lowest _id of each (number, date, type) group; if rows 3 and 7 match, row
            // 7 is deleted. The delete has to come first, or creating the unique index fails on
            // the duplicates.
            db.execSQL(String.format("DELETE FROM %1$s WHERE _id NOT IN (SELECT MIN(_id) FROM %1$s GROUP BY %2$s, date, type)",
                    tableName2, numberColumn));
            createKey(db);
        }
    }

    @Override
    protected void dropTable(SQLiteDatabase db) {
        super.dropTable(db);
        view.dropTable(db);
    }

    /**
     * Returns true only for a row with an empty number. Otherwise it hands the row's number, if it
     * is missing from Contacts, to applyLookupResults and notifies change; on a first run it also
     * hands over the view's numbers that lack a normalized number.
     */
    @Override
    protected boolean shouldSkipRow(SQLiteDatabase db, Cursor cursor) {
        // Step 1. Once only: collect all entries without a normalized number.
        Map<String, ContentValues> overrides = new HashMap<String, ContentValues>();
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                "Contacts", Context.MODE_PRIVATE);
        // The preference flag limits this scan to a call that finds it unset; it is set whether or
        // not the query found rows.
        if (!sharedPreferences.getBoolean("bugfix_1_incompleteEntries", false)) {
            // In the LEFT JOIN view, normalized_number IS NULL matches rows with no Contacts row
            // for their number as well as Contacts rows without a normalized number.
            final Cursor incompleteCursor = db.query(
                    view.getTableName(),
                    new String[]{ numberColumn },
                    "normalized_number IS NULL", null, null, null, null);
            if (incompleteCursor != null) {
                try {
                    final int numberIndex = incompleteCursor.getColumnIndexOrThrow(numberColumn);
                    while (incompleteCursor.moveToNext()) {
                        final String number = incompleteCursor.getString(numberIndex);
                        final ContentValues values = new ContentValues(1);
                        values.put("original_number", number);
                        // A repeated number collapses into one map key.
                        overrides.put(number, values);
                    }
                } finally {
                    incompleteCursor.close();
                }
            }
            // commit writes the flag synchronously, before the incoming row is examined.
            sharedPreferences.edit()
                    .putBoolean("bugfix_1_incompleteEntries", true)
                    .commit();
        }

        // Step 2. Add this entry's number if it is not yet in the Contacts table.
        String number = cursor.getString(cursor.getColumnIndexOrThrow(numberColumn));
        if (TextUtils.isEmpty(number)) {
            return true;
        }
        // countQuery runs with the number as its only argument, and a count of zero or less adds
        // the number.
        if (DatabaseUtils.longForQuery(db, ContactsTable.countQuery, new String[]{ number }) <= 0) {
            final ContentValues values = new ContentValues(1);
            values.put("original_number", number);
            overrides.put(number, values);
        }
        if (!overrides.isEmpty()) {
            // applyLookupResults and notifyChange run only when something was collected, so a row
            // whose number is already counted costs just the count query.
            contactsTable.applyLookupResults(db, overrides, true, true);
            contactsTable.notifyChange();
        }
        return false;
    }

    @Override
    public Cursor query2(String[] projection, String selection, String[] selectionArgs,
                         String groupBy, String having, String sortOrder, String limit) {
        // Reads always go through the view, so callers see the Contacts columns through a
        // ContactsCursor.
        return view.query2(projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * Cursors on the joined view and its aliases hear of the change too.
     */
    @Override
    public void notifyChange() {
        super.notifyChange();
        view.notifyChange();
    }

    /**
     * Creates an alias of the joined view.
     */
    @Override
    public DbTable alias(String tableName) {
        return view.alias(tableName);
    }

    @Override
    public String toString() {
        return view.toString();
    }
}
