/*
 * Mirrors the phone's SMS provider into a local table whose rows carry the sender address, date,
 * type and the address the phone was at; refreshing it also reruns the SMS triggers.
 */
package com.torviren.quavero.database;

import static com.torviren.quavero.util.Constants.areaKey;
import static com.torviren.quavero.util.Constants.countryKey;
import static com.torviren.quavero.util.Constants.subAreaKey;

import android.content.Context;
import android.net.Uri;

import com.torviren.quavero.triggers.transitions.BaseTrigger;

import java.util.HashMap;

/**
 * Table "SMS": a copy of the phone's messages, joined to Contacts by address.
 */
public class SmsTable extends ContactsJoinTable {

    /**
     * ObservingService watches this URI and hands it to ObservingPopulationService, which finds
     * this table by it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://sms");

    /**
     * The location columns can be empty at first and are filled in through updateLocations once
     * AddressProvider has an address.
     */
    private static final ColumnDef[] columns = {
            new ColumnDef("_id", SqlType.INTEGER, "PRIMARY KEY"),
            new ColumnDef("address", SqlType.TEXT),
            new ColumnDef("date", SqlType.INTEGER),
            new ColumnDef("type", SqlType.INTEGER),
            new ColumnDef(subAreaKey, SqlType.TEXT),
            new ColumnDef(areaKey, SqlType.TEXT),
            new ColumnDef(countryKey, SqlType.TEXT)
    };

    private static final String[][] indexes = {{"date"}, {"address"}};

    SmsTable(Context context, ContactsTable contactsTable) {
        super(contactsTable, "SMS", columns, "address", indexes, CONTENT_URI,
                new HashMap<String, String>());
    }

    /** New messages can change the triggers' outcome: the SMS triggers run first. */
    @Override
    public void refresh() {
        // Runs before the triggers so they see the newly copied messages.
        super.refresh();
        BaseTrigger.refreshSecondGroup(getContext());
    }
}
