package com.torviren.quavero.util;

import android.content.Context;
import android.database.DatabaseUtils;

import com.torviren.quavero.database.ContactsTable;
import com.torviren.quavero.database.UsageDatabase;

/**
 * Tells whether the carrier lookup left the contacts with one carrier for all of them, as when
 * it could not reach the server.
 */
public class CarrierDatabaseCheck {

    public static boolean isSingleCarrier(Context context) {
        return DatabaseUtils.longForQuery(UsageDatabase.getInstance(context).getRawReadableDatabase(),
                "SELECT COUNT(DISTINCT IFNULL(carrier_name, ?)) FROM Contacts",
                new String[]{ContactsTable.unknownCarrier}) == 1;
    }
}
