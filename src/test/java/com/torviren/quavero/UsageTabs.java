package com.torviren.quavero;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.CredentialProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The usage tabs as the app reaches them: an Indian phone whose history the test puts in the
 * providers, the server stand-in for the carriers, and the start's carrier lookup (Splash) done
 * before the dashboard opens the tabs.
 */
public class UsageTabs {

    public static StandInServer startPhone(Context context) throws IOException {
        StandInServer server = StandInServer.start(new File("stubs/server"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(CredentialProvider.KEY_ROOT_URL, server.getRootUrl()).commit();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
        SettingsActivity.setUserId(context, "user - 1");
        PhoneHistory.install();
        return server;
    }

    /** Copies the history into the usage database and looks the carriers up, as Splash does. */
    public static void loadHistory(Context context) {
        UsageDatabase.getInstance(context).contactsTable.load(null);
    }

    public static TabbedActivity openTab(Context context, int tab) {
        Intent intent = new Intent(context, TabbedActivity.class).putExtra("tab_tag", tab);
        return Robolectric.buildActivity(TabbedActivity.class, intent).setup().get();
    }

    /** Starts the screen the activity asked for last. */
    public static Activity openNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was opened", intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper while background loaders finish, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    public static String text(Activity activity, int slot, int id) {
        return text(activity.getWindow().getDecorView(), slot, id);
    }

    public static String text(View parent, int slot, int id) {
        View view = slot == 0 ? parent : parent.findViewById(slot);
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
