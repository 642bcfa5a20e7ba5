package com.torviren.quavero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavero.api.server.StandInServer;
import com.torviren.quavero.util.CredentialProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

/** The dashboard's plan filter: carriers, packages and billing period it stores. */
@RunWith(RobolectricTestRunner.class)
public class FilterDialogFragmentTest {
    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(new File("stubs/server"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.torviren.quavero.Splash.KEY_SHOW_WELCOME", false)
                .putInt("KEY_SPLASH_VERSION", 1)
                .putString(CredentialProvider.KEY_ROOT_URL, server.getRootUrl()).commit();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        PhoneHistory.install();
        long now = System.currentTimeMillis();
        for (int day = 1; day < 70; day += 3) {
            PhoneHistory.addCall(context, "+919810012345", now - day * 86400000L, 150, 2);
            PhoneHistory.addSms(context, "+919820012345", now - day * 86400000L, 2);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    private static CheckBox checkBoxOf(ViewGroup container, String title) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View item = container.getChildAt(i);
            if (title.equals(((TextView) item.findViewById(R.id.item_title)).getText().toString())) {
                return (CheckBox) item.findViewById(R.id.item_check_box);
            }
        }
        throw new AssertionError("no item " + title);
    }

    @Test
    public void chosenCarriersPackagesAndPeriodAreStoredAndFilterThePlans() throws InterruptedException {
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        settle();
        View suggested = activity.findViewById(R.id.suggested_plan);
        assertTrue(((TextView) suggested.findViewById(R.id.pack_name)).getText().toString().startsWith("AIRTEL"));

        suggested.findViewById(R.id.overflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FilterDialogFragment filter = (FilterDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Filter Dialog");
        AlertDialog dialog = (AlertDialog) filter.getDialog();
        ViewGroup carriers = (ViewGroup) dialog.findViewById(R.id.carrier_container);
        assertEquals(2, carriers.getChildCount());
        checkBoxOf(carriers, "Airtel").setChecked(false);
        ViewGroup packages = (ViewGroup) dialog.findViewById(R.id.package_container);
        checkBoxOf(packages, "postpaid").setChecked(false);
        ((Spinner) dialog.findViewById(R.id.bill_period_selector)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(Collections.singleton("Vodafone"), prefs.getStringSet("selected_carriers", null));
        assertEquals(Collections.singleton("prepaid"), prefs.getStringSet("selected_packages", null));
        assertEquals(1, prefs.getInt("billing_period", 0));
        assertTrue(((TextView) suggested.findViewById(R.id.pack_name)).getText().toString().startsWith("VODAFONE"));
    }
}
