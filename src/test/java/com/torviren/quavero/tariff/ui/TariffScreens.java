package com.torviren.quavero.tariff.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.IntroActivity;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.R;
import com.torviren.quavero.Splash;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.util.CredentialProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app as the tariff screens' tests start it: an Indian SIM past the welcome and splash, the
 * server stand-in, and a phone history in the last billing cycle.
 */
final class TariffScreens {

    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    private TariffScreens() {
    }

    static StandInServer start(Context context) throws Exception {
        // a spinner reports its selection once laid out, as on a phone, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        PhoneHistory.install();
        StandInServer server = StandInServer.start(new File("stubs/server"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(CredentialProvider.KEY_ROOT_URL, server.getRootUrl())
                .putBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", false).commit();
        Splash.markSplashShown(context);
        IntroActivity.setIntroShown(context, true);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        return server;
    }

    static void stop(Context context, StandInServer server) throws Exception {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        TariffData.shutdownAndClearCaches(context);
        // the next test's start closes this test's database: the app's background work ends first
        for (int i = 0; i < 500 && appWorking(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
    }

    /** The plan that the user marked as theirs in an earlier session in this country. */
    static void usersPlan(Context context, String planName) {
        TariffData.getPreferences(context).edit().putString("country_iso", "in")
                .putString("selectedPlanName", planName).commit();
    }

    /** Outgoing calls of the given seconds each and sent SMS, ten days before this cycle began. */
    static void lastCycleHistory(Context context, String number, int calls, int seconds, int sms) {
        long cycleStart = DataRange.getBillingCycleCalendar(context).getTimeInMillis();
        for (int i = 0; i < calls; i++) {
            PhoneHistory.addCall(context, number, cycleStart - 10 * DAY + i * HOUR, seconds, CallLog.Calls.OUTGOING_TYPE);
        }
        for (int i = 0; i < sms; i++) {
            PhoneHistory.addSms(context, number, cycleStart - 9 * DAY + i * HOUR, 2);
        }
    }

    /** An outgoing call of the given seconds in the current billing cycle. */
    static void currentCycleCall(Context context, String number, int seconds) {
        long cycleStart = DataRange.getBillingCycleCalendar(context).getTimeInMillis();
        PhoneHistory.addCall(context, number, (cycleStart + System.currentTimeMillis()) / 2, seconds,
                CallLog.Calls.OUTGOING_TYPE);
    }

    /** Starts the dashboard, taps the drawer row and starts the screen that it opens. */
    static <A extends Activity> A openFromDrawer(int row, Class<A> screen) throws Exception {
        return openFromDrawer(Robolectric.buildActivity(SummaryActivity.class).setup().get(), row, screen);
    }

    static <A extends Activity> A openFromDrawer(SummaryActivity dashboard, int row, Class<A> screen) throws Exception {
        RecyclerView drawer = (RecyclerView) dashboard.findViewById(R.id.list_slidermenu);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 2000);
        drawer.findViewHolderForAdapterPosition(row).itemView.performClick();
        return start(nextStarted(dashboard), screen);
    }

    static Intent nextStarted(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                return intent;
            }
        }
        throw new AssertionError("no screen started");
    }

    static <A extends Activity> A start(Intent intent, Class<A> screen) throws Exception {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static boolean appWorking() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.torviren.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Runs the main looper while the background loads go on, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
