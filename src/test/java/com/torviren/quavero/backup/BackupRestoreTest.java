package com.torviren.quavero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.widget.TextView;

import com.google.android.gms.drive.events.DriveEventService;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.database.UsageDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Backup of the usage database into the Drive stand-in (a folder of the app's storage), the
 * completion event, and the restore of that backup into an emptied database on the same phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backupRestoredIntoAnEmptiedDatabaseGivesBackItsRowsOnce() throws Exception {
        PhoneHistory.install();
        long now = System.currentTimeMillis();
        // The three calls are two hours, one hour and ten minutes before now; the first one is the
        // call deleted from the log later.
        PhoneHistory.addCall(app, "+919810012345", now - 7200000, 120, CallLog.Calls.OUTGOING_TYPE);
        PhoneHistory.addCall(app, "+919820012345", now - 3600000, 60, CallLog.Calls.INCOMING_TYPE);
        PhoneHistory.addCall(app, "+919810012345", now - 600000, 30, CallLog.Calls.INCOMING_TYPE);
        PhoneHistory.addSms(app, "+919810012345", now - 300000, 2);
        UsageDatabase database = UsageDatabase.getInstance(app);
        // Opening the writable database first creates the tables that refresh then fills from the
        // call log.
        database.getWritableDatabase();
        database.callsTable.refresh();
        // numbers lists the calls oldest first, so the order matches the seeded dates.
        assertEquals("+919810012345 +919820012345 +919810012345", numbers(database));

        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        screen.findViewById(R.id.backup).performClick();
        waitForResult(screen, R.string.label_backup_successful);

        // the Drive stand-in delivers the completion event to the app's service in the manifest
        Intent event = shadowOf(app).getNextStartedService();
        // Backing up can start other services as well; the loop drops them until it reaches the
        // Drive event.
        while (!DriveEventService.ACTION_HANDLE_EVENT.equals(event.getAction())) {
            event = shadowOf(app).getNextStartedService();
        }
        // Resolving the intent through the package manager checks that the manifest routes this
        // action to the app's own service.
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        assertEquals(MyDriveEventService.class.getName(), service.serviceInfo.name);
        Robolectric.buildService(MyDriveEventService.class, event).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The -1 and -2 defaults differ, so the equality check below fails if either key was never
        // written.
        long synced = PreferenceManager.getDefaultSharedPreferences(app).getLong("synced_time", -1);
        assertFalse(((TextView) screen.findViewById(R.id.report)).getText().toString().isEmpty());
        assertEquals(synced, PreferenceManager.getDefaultSharedPreferences(app).getLong("temp_synced_time", -2));

        // the app's data is cleared, as on a new install; it reads the call log again, which no
        // longer has the oldest call, and the SMS
        database.getWritableDatabase().delete(database.callsTable.getTableName(), null, null);
        // The selection matches the exact date of the oldest call, so only that call leaves the
        // log.
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "date = ?", new String[]{String.valueOf(now - 7200000)});
        // Refreshing re-reads the log into the emptied table, which gives only the two remaining
        // calls.
        database.callsTable.refresh();
        // The sync times go too, so the restore runs as it would on a new install.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("synced_time").remove("temp_synced_time").commit();
        assertEquals("+919820012345 +919810012345", numbers(database));

        screen.findViewById(R.id.restore).performClick();
        waitForResult(screen, R.string.label_restore_successful);
        // The restored rows and the rows already read from the log must merge into the three
        // original calls with none repeated.
        assertEquals("+919810012345 +919820012345 +919810012345", numbers(database));
        // The SMS table was never emptied, so a count of one shows the restore did not add a
        // second copy of the message.
        assertEquals(1, DatabaseUtils.queryNumEntries(database.getWritableDatabase(), database.smsTable.getTableName()));
    }

    /**
     * Joins the number column of the Calls table, oldest date first, with single spaces; an empty
     * table gives an empty string.
     */
    private static String numbers(UsageDatabase database) {
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor c = db.query(database.callsTable.getTableName(), new String[]{"number"}, null, null, null, null, "date");
        StringBuilder numbers = new StringBuilder();
        while (c.moveToNext()) {
            numbers.append(numbers.length() > 0 ? " " : "").append(c.getString(0));
        }
        c.close();
        return numbers.toString();
    }

    /** Waits for the result dialog, checks its title and presses OK. */
    private static void waitForResult(BackupRestoreActivity screen, int title) throws Exception {
        TestPhone.waitFor(() -> ResultDialogFragment.findByTag(screen.getSupportFragmentManager()) != null);
        ResultDialogFragment dialog = ResultDialogFragment.findByTag(screen.getSupportFragmentManager());
        // The dialog's arguments hold a string resource id, so both ids are resolved to text
        // before comparing.
        assertEquals(screen.getString(title), screen.getString(dialog.getArguments().getInt("title")));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal that the click posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
