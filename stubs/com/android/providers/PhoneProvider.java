// Stand-in for the phone's own content providers: the call log ("call_log"), the messages ("sms")
// and the contacts ("com.android.contacts"), which Robolectric doesn't have. Registered for one of
// those authorities, it keeps the rows put into it in an in-memory SQLite table with the columns
// the real provider gives, answers queries on them (the contacts one also by phone number, as
// PhoneLookup does) and notifies observers of every change.
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;

public class PhoneProvider extends ContentProvider {

    private static final Map<String, String> columnsByAuthority = new HashMap<String, String>();

    static {
        columnsByAuthority.put("call_log", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, name TEXT");
        columnsByAuthority.put("sms", "address TEXT, date INTEGER, type INTEGER, body TEXT, read INTEGER");
        columnsByAuthority.put("com.android.contacts", "display_name TEXT, number TEXT, lookup TEXT, photo_id INTEGER");
    }

    private String authority;
    private SQLiteDatabase db;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + columnsByAuthority.get(authority) + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (uri.getPathSegments().size() > 1 && "phone_lookup".equals(uri.getPathSegments().get(0))) {
            return lookupNumber(uri.getLastPathSegment(), projection);
        }
        // The contacts' phone data (CommonDataKinds.Phone): one row per contact, its number as data1.
        String table = uri.getPathSegments().size() > 1 && "phones".equals(uri.getPathSegments().get(1))
                ? "(SELECT _id AS contact_id, number AS data1 FROM rows)" : "rows";
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * The contacts that have a number equal to the given one, in any format.
     */
    private Cursor lookupNumber(String number, String[] projection) {
        Cursor rows = db.query("rows", null, null, null, null, null, "_id");
        String[] columns = projection != null ? projection : rows.getColumnNames();
        MatrixCursor result = new MatrixCursor(columns);
        int numberIndex = rows.getColumnIndexOrThrow("number");
        while (rows.moveToNext()) {
            if (PhoneNumberUtils.compare(number, rows.getString(numberIndex))) {
                MatrixCursor.RowBuilder row = result.newRow();
                for (String column : columns) {
                    int i = rows.getColumnIndexOrThrow(column);
                    row.add(rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i) : rows.getString(i));
                }
            }
        }
        rows.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("rows", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("rows", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("rows", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
