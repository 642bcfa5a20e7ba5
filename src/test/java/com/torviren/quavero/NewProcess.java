package com.torviren.quavero;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * The host starts each application in a fresh process; the tests share one JVM and one
 * Robolectric sandbox. Before each test's application is created (Robolectric calls this plugin,
 * registered in META-INF/services), this forgets what a process keeps and a new one would not
 * have: the JVM's URL stream handler factory that QuaveroApplication.onCreate sets, the app's
 * static singletons, caches and background executors, and the support library's
 * LocalBroadcastManager, which would otherwise hand the previous application's database, context,
 * data and queued work to the next test.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    /** class, static field, value a new process starts with */
    private static final Object[][] STATICS = {
            // not closed: a thread of the previous application may still hold it
            {"com.torviren.quavero.database.UsageDatabase", "instance", null},
            {"com.torviren.quavero.util.SyncInterval", "interval", 0},
            {"com.torviren.quavero.tariff.TariffData", "mTariffData", null},
            {"com.torviren.quavero.tariff.TariffData", "mTariffDataUpdate", null},
            {"com.torviren.quavero.tariff.TariffData", "selectedPlanName", null},
            {"com.torviren.quavero.tariff.TariffData", "isPreloaded", false},
            {"com.torviren.quavero.tariff.TariffData$LoadPackagesTask", "instance", null},
            {"com.torviren.quavero.tariff.TariffData$LoadPackagesTask", "tempTariffData", null},
            {"com.torviren.quavero.tariff.TariffData$LoadSTDsTask", "instance", null},
            {"com.torviren.quavero.tariff.TariffData$UpdatePackagesTask", "instance", null},
            {"com.torviren.quavero.tariff.TariffData$NoDataSharePrefsChangeListener", "instance", null},
            {"com.torviren.quavero.tariff.TariffData$PreferencesChangeListener", "instance", null},
            {"com.torviren.quavero.tariff.TariffData$ComponentCallbacksListener", "instance", null},
            {"com.torviren.quavero.tariff.TariffData$ConnectivityChangeReceiver", "instance", null},
            {"com.torviren.quavero.tariff.TariffData$DefaultPreferencesChangeListener", "instance", null},
            {"com.torviren.quavero.tariff.subscription.SubscriptionUtils", "subscribedOfferSet", null},
            {"com.torviren.quavero.tariff.subscription.OfferApprovalDialog", "sOffer", null},
            {"com.torviren.quavero.tariff.subscription.OfferApprovalDialog", "isDialogVisible", false},
            {"com.torviren.quavero.triggers.transitions.BaseTrigger", "allTriggers", null},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance", null},
    };

    /** static collections that a new process starts empty */
    private static final String[][] COLLECTIONS = {
            {"com.torviren.quavero.database.AddressProvider", "waitingUris"},
            {"com.torviren.quavero.tariff.TariffData$QueryEntriesTask", "tasks"},
    };

    /** static executors that the app creates when first needed: their queued work is dropped */
    private static final String[][] EXECUTORS = {
            {"com.torviren.quavero.tariff.TariffData", "loadPackagesExecutor"},
            {"com.torviren.quavero.tariff.TariffData", "loadSTDsExecutor"},
            {"com.torviren.quavero.tariff.TariffData", "loadModelsExecutor"},
            {"com.torviren.quavero.tariff.TariffData", "modelsReadWriteExecutor"},
            {"com.torviren.quavero.tariff.TariffData$QueryEntriesTask", "executor"},
            {"com.torviren.quavero.tariff.MobileDataHandler", "executorService"},
    };

    @Override
    public void onSetupApplicationState() {
        try {
            set(URL.class, "factory", null);
            Class.forName("com.torviren.quavero.util.CursorCache").getMethod("clearCursors").invoke(null);
            Class.forName("com.nineoldandroids.animation.ValueAnimator").getMethod("clearAllAnimations").invoke(null);
            // first, while the tariff data that the tariff executors' queues read is still set
            for (String[] entry : EXECUTORS) {
                Class<?> owner = Class.forName(entry[0]);
                ExecutorService executor = (ExecutorService) field(owner, entry[1]).get(null);
                if (executor != null) {
                    executor.shutdownNow();
                    set(owner, entry[1], null);
                }
            }
            for (Object[] entry : STATICS) {
                set(Class.forName((String) entry[0]), (String) entry[1], entry[2]);
            }
            for (String[] entry : COLLECTIONS) {
                ((Collection<?>) field(Class.forName(entry[0]), entry[1]).get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        field(owner, name).set(null, value);
    }
}
