package com.torviren.quavero;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;
import com.torviren.quavero.util.CredentialProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

/**
 * The phone the tests run the app on, as a JUnit rule: the phone's providers (PhoneHistory) and,
 * as the test asks, the server stand-in with a SIM and network of a country, and the first run
 * done. After the test the app's background work ends and the server stops. Its static helpers
 * drive the app as the system and the user do.
 */
public class TestPhone extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public StandInServer server;
    private String servedCountry;
    private boolean firstRunDone;

    /** The server stand-in runs for the test and the SIM and network are of this country. */
    public TestPhone served(String country) {
        servedCountry = country;
        return this;
    }

    /** Welcome, splash and intro were seen. */
    public TestPhone pastFirstRun() {
        firstRunDone = true;
        return this;
    }

    @Override
    public void before() throws IOException {
        // a spinner reports its selection once laid out, as on a phone, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        PhoneHistory.install();
        if (servedCountry != null) {
            country(servedCountry);
            serve();
        }
        if (firstRunDone) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", false).commit();
            Splash.markSplashShown(app);
            IntroActivity.setIntroShown(app, true);
        }
    }

    /** The SIM and the network are of this country (ISO code). */
    public void country(String country) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(country);
        shadowOf(telephony).setNetworkCountryIso(country);
    }

    /** Starts the server stand-in and points the app's root URL at it. */
    public void serve() throws IOException {
        server = StandInServer.start(new File("stubs/server"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(CredentialProvider.KEY_ROOT_URL, server.getRootUrl()).commit();
    }

    /** The next test's start drops this test's database: the app's background work ends first. */
    @Override
    public void after() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        try {
            TariffData.shutdownAndClearCaches(app);
            for (int i = 0; i < 500 && appWorking(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                LockSupport.parkNanos(10000000L);
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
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

    /** Runs the main looper while the app's background work goes on, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Starts the activity the intent names as the system does: one that finishes in onCreate is not started. */
    public static ActivityController<? extends Activity> launch(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    public static <A extends Activity> A start(Intent intent) {
        return (A) launch(intent).get();
    }

    /** The intent of the screen the app started last. */
    public static Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("no screen started", intent);
        } while (intent.getComponent() == null);
        return intent;
    }

    /** Starts the screen the app started last, which must be of the type. */
    public static <A extends Activity> A openNext(Class<A> type) {
        return type.cast(start(nextStarted()));
    }

    /** The dashboard, started from its intent, once it has run what it posts. */
    public static SummaryActivity dashboard() {
        SummaryActivity dashboard = start(new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    /** Taps the row of the dashboard's drawer; the screen it opens is nextStarted(). */
    public static void tapDrawer(SummaryActivity dashboard, int row) {
        RecyclerView drawer = (RecyclerView) dashboard.findViewById(R.id.list_slidermenu);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 2000);
        drawer.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A usage tab (0 phone, 1 SMS, 2 data) once the carriers are looked up, as the splash does for the user. */
    public static TabbedActivity openTab(Context context, int tab) {
        SettingsActivity.setUserId(context, "user - 1");
        UsageDatabase.getInstance(context).contactsTable.load(null);
        return start(new Intent(context, TabbedActivity.class).putExtra("tab_tag", tab));
    }

    /** The name in a top-contact slot of a usage tab, null while the slot is hidden. */
    public static String contact(Activity activity, int slot) {
        View view = activity.findViewById(slot);
        return view != null && view.isShown() ? text(view, R.id.name) : null;
    }

    /** The text of the view that the ids lead to, each inside the one before. */
    public static String text(Activity activity, int... ids) {
        return text(activity.getWindow().getDecorView(), ids);
    }

    public static String text(View view, int... ids) {
        for (int id : ids) {
            view = view.findViewById(id);
        }
        return ((TextView) view).getText().toString();
    }

    /** The bills of the served packages for the billing period (0: the last cycle), cheapest first. */
    public static List<PlansComparisonAdapter.Model> bills(Context context, int period) throws Exception {
        List<PlansComparisonAdapter.Model> models = new ArrayList<>();
        int[] plans = {-1};
        Exception[] error = {null};
        TariffData.loadModels(context, period, new TariffData.OnModelsLoadListener() {
            public void onInitialized(int plansCount) {
                plans[0] = plansCount;
            }

            public void onModelLoaded(PlansComparisonAdapter.Model model) {
                models.add(model);
            }

            public void onError(Exception e) {
                error[0] = e;
            }

            public void onEntriesQueried(boolean hasEntries) {
            }
        });
        waitFor(() -> error[0] != null || plans[0] >= 0 && models.size() >= plans[0]);
        if (error[0] != null) {
            throw error[0];
        }
        models.sort(PlansComparisonAdapter.Model.AMOUNT_COMPARATOR);
        return models;
    }
}
