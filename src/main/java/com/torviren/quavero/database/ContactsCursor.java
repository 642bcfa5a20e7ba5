/*
 * Wraps a query on a contacts join view so that each row carries contact details chosen when the
 * cursor moves onto it. The constructor merges the query's real column names with the names in
 * ContactsTable.columnNames. Any name the query lacks is appended as a virtual column. Each onMove
 * reads the row's number and its stored contact columns, consults and may seed the table's lookup
 * cache, and calls enqueueUpdate for new or stale numbers. It then writes the chosen values into a
 * per-index map. Each getter overridden here checks that map before the CursorWindow. The cache,
 * the update requests, the handler and ContactsTable.phoneNumberState belong to the ContactsTable
 * and are shared with other code.
 */
package com.torviren.quavero.database;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.SparseArray;

import com.torviren.quavero.util.CacheEntry;
import com.torviren.quavero.util.UriUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Cursor that adds virtual contact columns. Their values are taken from the
 * lookup cache each time the cursor moves to a row.
 */
class ContactsCursor extends ObservingCursor {
    final ContactsTable contactsTable;

    /**
     * Real column names in query order, followed by the virtual ones appended in the constructor;
     * getColumnNames hands out this array itself.
     */
    private final String[] columnNames;
    /**
     * Maps each name of ContactsTable.columnNames to its index, real or virtual; names outside
     * that list are resolved by the superclass.
     */
    private final Map<String, Integer> columnIndexes;
    private final int lookupUriIndex;
    private final int displayNameIndex;
    private final int contactNumberIndex;
    private final int formattedNumberIndex;
    private final int photoIdIndex;
    private final int nameOrNumberIndex;
    /**
     * Index of the phone number column as found by the superclass, so it is always a real column
     * and is not kept in columnIndexes.
     */
    private final int numberIndex;

    private final DataSetObservable observers = new DataSetObservable();
    /**
     * Values for the contact columns keyed by column index; a key, once put, is never removed
     * here, so getters on that index stop reaching the window.
     */
    private final SparseArray<Object> values = new SparseArray<Object>();
    /**
     * Contact info picked by the last onMove that reached the cache step.
     */
    private ContactInfo current;

    public ContactsCursor(ContactsTable contactsTable, SQLiteDatabase db,
                          SQLiteCursorDriver driver, String editTable,
                          SQLiteQuery query, String numberColumn) {
        super(contactsTable, db, driver, editTable, query);
        this.contactsTable = contactsTable;

        List<String> columnNames = new ArrayList<String>(Arrays.asList(super.getColumnNames()));
        Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
        int columnCount = super.getColumnNames().length;
        for (String columnName : ContactsTable.columnNames) {
            int columnIndex = super.getColumnIndex(columnName);
            // Virtual columns are appended after the real columns
            if (columnIndex < 0) {
                // Example: with six real columns and two listed names missing from the query,
                // those two get indexes 6 and 7, in the order of ContactsTable.columnNames.
                columnIndex = columnCount++;
                columnNames.add(columnName);
            }
            columnIndexes.put(columnName, columnIndex);
        }
        this.columnNames = columnNames.toArray(new String[columnNames.size()]);
        this.columnIndexes = Collections.unmodifiableMap(columnIndexes);

        // These values are unboxed, so each name must be in ContactsTable.columnNames or
        // construction throws NullPointerException.
        this.lookupUriIndex = columnIndexes.get("lookup_uri");
        this.displayNameIndex = columnIndexes.get("display_name");
        this.contactNumberIndex = columnIndexes.get("contact_number");
        this.formattedNumberIndex = columnIndexes.get("formatted_number");
        this.photoIdIndex = columnIndexes.get("photo_id");
        this.nameOrNumberIndex = columnIndexes.get("name_or_number");
        this.numberIndex = super.getColumnIndex(numberColumn);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // The superclass decides whether the move is valid, and a refusal is passed on unchanged.
        if (!super.onMove(oldPosition, newPosition)) {
            return false;
        }
        // Before-first (-1) and after-last (getCount()) are legal targets with no row to read, so
        // the move succeeds without touching the contact values.
        if (newPosition == -1 || newPosition == getCount()) {
            return true;
        }

        final CursorWindow window = getWindow();
        // A row whose number is NULL is not looked up, and the values map is left as it is.
        if (window.isNull(newPosition, numberIndex)) {
            return true;
        }
        final String number = window.getString(newPosition, numberIndex);

        // Contact info as stored in the row itself
        final ContactInfo preLookup = new ContactInfo();
        preLookup.uri = UriUtils.parseUri(window.getString(newPosition, lookupUriIndex));
        preLookup.displayName = window.getString(newPosition, displayNameIndex);
        preLookup.label = window.getString(newPosition, contactNumberIndex);
        // formatted_number is read only when its index is above zero; otherwise extra is not set
        // here.
        if (formattedNumberIndex > 0) {
            preLookup.extra = window.getString(newPosition, formattedNumberIndex);
        }
        // The photo_id column's long is carried in the timestamp field and written back to
        // photo_id below.
        preLookup.timestamp = window.getLong(newPosition, photoIdIndex);

        // A null entry means the number was never put in the cache; a non-null one holds a
        // ContactInfo, possibly the ContactInfo.EMPTY placeholder.
        final CacheEntry cacheEntry = contactsTable.lookupCache.getEntry(number);
        current = cacheEntry == null ? null : (ContactInfo) cacheEntry.getValue();
        // parseNumber fills the shared ContactsTable.phoneNumberState; when it fails, the contact
        // values come from ContactInfo.EMPTY rather than from the row, and the shared state is
        // cleared.
        if (!contactsTable.parseNumber(number, ContactsTable.phoneNumberState)) {
            // The number is not pending for lookup
            current = ContactInfo.EMPTY;
            ContactsTable.phoneNumberState.clear();
        } else if (cacheEntry == null) {
            // The cache is seeded with the EMPTY placeholder before the request goes out, so a
            // second move onto the same number takes the cached branch and does not send a
            // priority request again.
            contactsTable.lookupCache.put(number, ContactInfo.EMPTY);
            current = preLookup;
            contactsTable.enqueueUpdate(number, preLookup, /*priority=*/ true);
        } else {
            // A stale entry still serves its value for this row; only a normal-priority refresh is
            // requested.
            if (cacheEntry.isStale()) {
                contactsTable.enqueueUpdate(number, preLookup, /*priority=*/ false);
            }
            // EMPTY is compared by identity, so only the shared placeholder instance, not an
            // equal-looking ContactInfo, falls back to the row's own data.
            if (current == ContactInfo.EMPTY) {
                // The cached value is not yet available, use the row's own data
                current = preLookup;
            }
        }

        // Update the virtual columns
        values.put(displayNameIndex, current.displayName);
        values.put(contactNumberIndex, current.label);
        // The Uri is kept in its string form, so getString on lookup_uri returns text rather than
        // a Uri.
        values.put(lookupUriIndex, UriUtils.toUriString(current.uri));
        values.put(photoIdIndex, current.timestamp);

        // name_or_number prefers the resolved display name, then the row's formatted number, then
        // the raw number; example: with no display name and a null formatted_number, it reads as
        // the value at numberIndex.
        if (nameOrNumberIndex > 0) {
            values.put(nameOrNumberIndex,
                current.displayName != null
                ? current.displayName
                : preLookup.extra != null
                    ? preLookup.extra
                    : number
            );
        }

        // If the loader thread is not running, schedule a load
        if (contactsTable.loaderThread == null) {
            // Message 2 is posted with a 1000 ms delay on every move that gets this far while no
            // loader thread exists.
            contactsTable.handler.sendEmptyMessageDelayed(2, 1000);
        }

        return true;
    }

    @Override
    public String getString(int columnIndex) {
        // Only indexes that onMove has stored are served from values; all others, including real
        // columns that were never overridden, go to the window.
        if (values.indexOfKey(columnIndex) < 0) {
            return super.getString(columnIndex);
        }
        // The position is checked as the window path would check it, so reading an override before
        // the first row or after the last one fails in the same way.
        checkPosition();
        Object value = values.get(columnIndex);
        // Non-string values such as the boxed photo_id come back through toString; a Long of 12
        // reads as "12".
        return (value == null) ? null : value.toString();
    }

    @Override
    public short getShort(int columnIndex) {
        if (values.indexOfKey(columnIndex) < 0) {
            return super.getShort(columnIndex);
        }
        checkPosition();
        Object value = values.get(columnIndex);
        // A null override reads as 0, as a NULL cell does through the window.
        if (value == null) return 0;
        if (value instanceof Float) return ((Float)value).shortValue();
        if (value instanceof Double) return ((Double)value).shortValue();
        // Example: a Long of 70000 gives 4464, since shortValue keeps only the low 16 bits (70000
        // - 65536).
        if (value instanceof Long) return ((Long)value).shortValue();
        if (value instanceof Integer) return ((Integer)value).shortValue();
        if (value instanceof Short) return ((Short)value).shortValue();
        // Strings such as a display name are parsed, and text that is not a number throws
        // NumberFormatException.
        return Short.parseShort(value.toString());
    }

    @Override
    public int getInt(int columnIndex) {
        if (values.indexOfKey(columnIndex) < 0) {
            return super.getInt(columnIndex);
        }
        checkPosition();
        Object value = values.get(columnIndex);
        if (value == null) return 0;
        if (value instanceof Float) return ((Float)value).intValue();
        if (value instanceof Double) return ((Double)value).intValue();
        // A Long outside the int range wraps; for example, 2^32 + 5 gives 5.
        if (value instanceof Long) return ((Long)value).intValue();
        if (value instanceof Integer) return ((Integer)value).intValue();
        if (value instanceof Short) return ((Short)value).intValue();
        return Integer.parseInt(value.toString());
    }

    @Override
    public long getLong(int columnIndex) {
        if (values.indexOfKey(columnIndex) < 0) {
            return super.getLong(columnIndex);
        }
        checkPosition();
        Object value = values.get(columnIndex);
        if (value == null) return 0;
        if (value instanceof Float) return ((Float)value).longValue();
        if (value instanceof Double) return ((Double)value).longValue();
        if (value instanceof Long) return ((Long)value).longValue();
        if (value instanceof Integer) return ((Integer)value).longValue();
        if (value instanceof Short) return ((Short)value).longValue();
        return Long.parseLong(value.toString());
    }

    @Override
    public float getFloat(int columnIndex) {
        if (values.indexOfKey(columnIndex) < 0) {
            return super.getFloat(columnIndex);
        }
        checkPosition();
        Object value = values.get(columnIndex);
        if (value == null) return 0.0f;
        if (value instanceof Float) return ((Float)value).floatValue();
        if (value instanceof Double) return ((Double)value).floatValue();
        // A Long above 2^24 can lose precision; 16777217 becomes 16777216.0f.
        if (value instanceof Long) return ((Long)value).floatValue();
        if (value instanceof Integer) return ((Integer)value).floatValue();
        if (value instanceof Short) return ((Short)value).floatValue();
        return Float.parseFloat(value.toString());
    }

    @Override
    public double getDouble(int columnIndex) {
        if (values.indexOfKey(columnIndex) < 0) {
            return super.getDouble(columnIndex);
        }
        checkPosition();
        Object value = values.get(columnIndex);
        if (value == null) return 0.0;
        if (value instanceof Float) return ((Float)value).doubleValue();
        if (value instanceof Double) return ((Double)value).doubleValue();
        if (value instanceof Long) return ((Long)value).doubleValue();
        if (value instanceof Integer) return ((Integer)value).doubleValue();
        if (value instanceof Short) return ((Short)value).doubleValue();
        return Double.parseDouble(value.toString());
    }

    @Override
    public int getType(int columnIndex) {
        if (values.indexOfKey(columnIndex) < 0) {
            return super.getType(columnIndex);
        }
        checkPosition();
        Object value = values.get(columnIndex);
        if (value == null) return Cursor.FIELD_TYPE_NULL;
        if (value instanceof byte[]) return Cursor.FIELD_TYPE_BLOB;
        if (value instanceof Float || value instanceof Double) return Cursor.FIELD_TYPE_FLOAT;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) return Cursor.FIELD_TYPE_INTEGER;
        // Any other object, including the Uri strings and names stored by onMove, is reported as a
        // string.
        return Cursor.FIELD_TYPE_STRING;
    }

    @Override
    public boolean isNull(int columnIndex) {
        if (values.indexOfKey(columnIndex) < 0) {
            return super.isNull(columnIndex);
        }
        checkPosition();
        // NULL here means the stored override is null, whatever the window holds at that index.
        return values.get(columnIndex) == null;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        if (values.indexOfKey(columnIndex) < 0) {
            return super.getBlob(columnIndex);
        }
        checkPosition();
        // The stored object is cast directly, so a String override read as a blob throws
        // ClassCastException.
        return (byte[]) values.get(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        // The merged array is returned as is, so its length also counts the virtual columns.
        return columnNames;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Each observer is kept both by the superclass and by the local DataSetObservable, so the
        // two registries hold the same set.
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        observers.unregisterObserver(observer);
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Names from ContactsTable.columnNames resolve through columnIndexes first; for example,
        // name_or_number, absent from the query, gets its appended index here where the superclass
        // would give -1.
        return columnIndexes.containsKey(columnName)
                ? columnIndexes.get(columnName)
                : super.getColumnIndex(columnName);
    }
}
