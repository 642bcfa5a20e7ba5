package com.torviren.quavero.util;

import android.content.Context;
import android.database.DatabaseUtils;

import com.torviren.quavero.database.UsageDatabase;

/**
 * Tells whether the carrier lookup left contacts without a carrier (carrier_name NULL), as when
 * it could not reach the server. A completed lookup passes whatever carriers it found.
 */
public class CarrierDatabaseCheck {

    public static boolean isSingleCarrier(Context context) {
        return DatabaseUtils.longForQuery(UsageDatabase.getInstance(context).getRawReadableDatabase(),
                "SELECT COUNT(*) FROM Contacts WHERE carrier_name IS NULL", null) > 0;
    }
}
