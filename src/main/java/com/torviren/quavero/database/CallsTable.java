package com.torviren.quavero.database;

import static com.torviren.quavero.util.Constants.areaKey;
import static com.torviren.quavero.util.Constants.countryKey;
import static com.torviren.quavero.util.Constants.subAreaKey;

import android.content.Context;
import android.provider.CallLog;

import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.triggers.transitions.BaseTrigger;

import java.util.HashMap;

/**
 * Table "Calls": a copy of the phone's call log, joined to Contacts by number.
 */
public class CallsTable extends ContactsJoinTable {

    private static final ColumnDef[] columns = {
            new ColumnDef("_id", SqlType.INTEGER, "PRIMARY KEY"),
            new ColumnDef("number", SqlType.TEXT),
            new ColumnDef("date", SqlType.INTEGER),
            new ColumnDef("duration", SqlType.INTEGER),
            new ColumnDef("type", SqlType.INTEGER),
            new ColumnDef(subAreaKey, SqlType.TEXT),
            new ColumnDef(areaKey, SqlType.TEXT),
            new ColumnDef(countryKey, SqlType.TEXT)
    };

    private static final String[][] indexes = {{"date"}, {"number"}};

    CallsTable(Context context, ContactsTable contactsTable) {
        super(contactsTable, "Calls", columns, "number", indexes, CallLog.Calls.CONTENT_URI,
                new HashMap<String, String>());
    }

    /** New calls can change the triggers' outcome: the calls triggers run first. */
    @Override
    public void refresh() {
        super.refresh();
        BaseTrigger.refreshFirstGroup(getContext());
    }

    /**
     * The calls with their contacts and pulse_duration: the duration rounded up to whole call
     * pulses of the settings, e.g. 61 s with a 60 s pulse gives 120. The pulse is bound.
     */
    public static DbTable getTable(Context context) {
        String pulse = Integer.toString(Math.max(1, SettingsActivity.getCallPulse(context)));
        DbTable calls = UsageDatabase.getInstance(context).callsTable;
        return calls.alias("(SELECT *, ((duration + ? - 1) / ?) * ? AS pulse_duration FROM " + calls + ")",
                pulse, pulse, pulse);
    }
}
