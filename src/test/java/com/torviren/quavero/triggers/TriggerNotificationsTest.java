/*
 * Drives the app's trigger notifications under Robolectric: calls added to the phone's call log
 * are seen by ObservingService, and the started intents it leaves behind are handed by
 * runPopulation to ObservingPopulationService, while the shadow NotificationManager counts what is
 * posted. startObservers must run before runPopulation, which reads the population controller it
 * sets, and startId is shared across runs so each onStartCommand gets a new id. Each test installs
 * the phone history, enables one trigger in the default preferences and opens the usage database
 * before adding calls.
 */
package com.torviren.quavero.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.database.ObservingPopulationService;
import com.torviren.quavero.database.ObservingService;
import com.torviren.quavero.database.UsageDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Trigger notifications as the app runs them: new calls in the phone's call log reach the calls
 * table through the observers, which run the triggers; the three-hour alarm runs them again.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerNotificationsTest {

    private static final String ALICE = "+919810012345";
    private static final String BOB = "+919820012345";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Null until startObservers builds it; runPopulation uses it without a check.
     */
    private ServiceController<ObservingPopulationService> population;
    /**
     * Grows by one for each start command across the whole test, so no two starts share an id.
     */
    private int startId;

    @Test
    public void newTopContactPostsItsNotificationWhoseShareSharesTheBadge() throws Exception {
        PhoneHistory.install();
        PhoneHistory.addContact(app, "Alice", ALICE);
        PhoneHistory.addContact(app, "Bob", BOB);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("trigger_top_calls_contact_transition_enabled", true).commit();
        // The usage database is opened before any call is added or any observer starts.
        UsageDatabase.getInstance(app).getWritableDatabase();
        long now = System.currentTimeMillis();
        // Alice's 600 s call two hours back is the only call, so she is the top contact when the
        // observers first run.
        PhoneHistory.addCall(app, ALICE, now - 7200000, 600, CallLog.Calls.OUTGOING_TYPE);
        startObservers();
        // the first top contact is the trigger's starting point
        assertEquals(0, shadowOf(notifications).size());

        // Bob's 900 s call, an hour back, outweighs Alice's 600 s, so he takes the top place; the
        // notification text starting "Bob is" checks this.
        PhoneHistory.addCall(app, BOB, now - 3600000, 900, CallLog.Calls.INCOMING_TYPE);
        runPopulation();
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Bob is"));

        // the billing-period trigger saw the same change within three hours: the alarm runs it later
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The saved intent of the alarm's PendingIntent is what the receiver would get when the
        // alarm fires.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // With the last notification four hours back (4 × 3,600,000 ms), the alarm-run trigger is
        // free to post, as the count of two below shows.
        prefs.edit().putLong("lastNotification", now - 4 * 3600000L).commit();
        new TriggerNotifications.AlarmReceiver().onReceive(app, alarm);
        Intent triggers = shadowOf(app).getNextStartedService();
        assertEquals(TriggerNotifications.TriggersService.class.getName(), triggers.getComponent().getClassName());
        // The service is created and its work run on the test thread by calling onHandleIntent
        // with the intent the receiver started.
        Robolectric.buildService(TriggerNotifications.TriggersService.class, triggers).create().get().onHandleIntent(triggers);
        assertEquals(2, shadowOf(notifications).size());

        // Share: the helper screen shares the badge image with the text
        Intent share = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        TriggerHelperActivity helper = TestPhone.start(share);
        // The helper starts the chooser later, not in its start-up, so the test polls for it.
        TestPhone.waitFor(() -> shadowOf(helper).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(helper).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bob is"));
        // A non-empty file behind the stream URI shows the badge image was written before sharing.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        // Opening the share leaves one of the two notifications posted.
        assertEquals(1, shadowOf(notifications).size());

        // a disabled trigger posts nothing, even when its condition holds
        prefs.edit().putBoolean("trigger_top_calls_contact_transition_enabled", false)
                .putLong("lastNotification", now - 4 * 3600000L).commit();
        // Clearing first makes the count below reflect only this last call.
        notifications.cancelAll();
        // Another 1800 s call would put Alice at 2400 s, past Bob's 900 s, so the top contact's
        // condition holds again.
        PhoneHistory.addCall(app, ALICE, now - 600000, 1800, CallLog.Calls.OUTGOING_TYPE);
        runPopulation();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void callsQuotaNotifiesOnceTheCallsPassTheFreeMinutes() throws Exception {
        PhoneHistory.install();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("free_minutes", 3000)
                .putBoolean("trigger_calls_quota_transition_enabled", true).commit();
        UsageDatabase.getInstance(app).getWritableDatabase();
        long now = System.currentTimeMillis();
        // 1800 s is exactly 30 minutes; Bob's one-second call below brings the total to 1801 s.
        PhoneHistory.addCall(app, ALICE, now - 120000, 1800, CallLog.Calls.OUTGOING_TYPE);
        startObservers();
        // 30 minutes of calls are within the 30 free minutes; one second more is past them
        assertEquals(0, shadowOf(notifications).size());
        PhoneHistory.addCall(app, BOB, now - 60000, 1, CallLog.Calls.INCOMING_TYPE);
        runPopulation();
        assertEquals(1, shadowOf(notifications).size());
    }

    /** The app's observers start, and the population service reads what they saw. */
    private void startObservers() throws Exception {
        Robolectric.buildService(ObservingService.class).create();
        population = Robolectric.buildService(ObservingPopulationService.class).create();
        runPopulation();
    }

    /** Runs the population service for the URIs the observers asked for, until its work is done. */
    private void runPopulation() throws Exception {
        // Observer callbacks are posted to the main looper; idling it lets them run and start the
        // population service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Every started service is drained; only ObservingPopulationService intents are delivered,
        // the rest are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ObservingPopulationService.class.getName().equals(intent.getComponent().getClassName())) {
                population.get().onStartCommand(intent, 0, ++startId);
            }
        }
        // The service's private looper field is read by reflection so the work it queued there can
        // be run now.
        Field looper = ObservingPopulationService.class.getDeclaredField("looper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(population.get())).idle();
    }
}
