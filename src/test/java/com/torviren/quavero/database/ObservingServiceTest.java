/*
 * Checks that, once ObservingService is started, a call added to the log reaches the Calls table
 * with no restart. The app asks for ObservingPopulationService starts, which the test runs through
 * one controller, keeps using across both rounds, and whose looper it idles after each round. The
 * first round copies the first call; the second, after a new call is added, leaves two rows.
 */
package com.torviren.quavero.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.torviren.quavero.PhoneHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ObservingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One controller serves both rounds, so the same service instance handles every start.
     */
    private ServiceController<ObservingPopulationService> population;
    /**
     * Each start gets the next id, as the system would give them.
     */
    private int startId;

    @Test
    public void aNewCallReachesTheCallsTableWithoutARestart() {
        PhoneHistory.install();
        PhoneHistory.addCall(context, "+923001234567", 1700000000000L, 20, 2);
        UsageDatabase db = UsageDatabase.getInstance(context);
        db.getWritableDatabase();
        Robolectric.buildService(ObservingService.class).create().startCommand(0, 1);
        population = Robolectric.buildService(ObservingPopulationService.class).create();
        runStartedPopulation();

        PhoneHistory.addCall(context, "+923001234567", 1700000100000L, 42, 1);
        // Idling lets the app react to the change in the log and ask for another population start.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedPopulation();

        Cursor calls = db.getReadableDatabase().rawQuery("SELECT duration FROM Calls ORDER BY date", null);
        // Rows ordered by date, so the last row is the new call of 42 seconds.
        assertEquals(2, calls.getCount());
        calls.moveToLast();
        assertEquals(42, calls.getInt(0));
        calls.close();
        population.destroy();
    }

    /** Runs the starts of ObservingPopulationService that the app asked for, as the system would. */
    private void runStartedPopulation() {
        Intent intent;
        // Drains the started-service queue, running only the population starts and dropping the
        // rest.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ObservingPopulationService.class.getName())) {
                population.withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Idles the service's own looper, where the started work runs, after all queued starts are
        // handed over.
        shadowOf(population.get().looper).idle();
    }
}
