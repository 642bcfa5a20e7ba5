/*
 * Drives the Data tab through the traffic counters. Phone-wide totals go into ShadowTrafficStats,
 * and per-app counters go into the AppTraffic shadow, keyed by uid. A connectivity broadcast makes
 * the tab record the counters. Loading happens off the main thread, so the test polls the views.
 * It checks the mobile and Wi-Fi circles, the top three apps by combined and by uploaded bytes,
 * and the view-all list. It also checks that both lists pick up traffic recorded across a restart.
 */
package com.torviren.quavero.datausage;

import static com.torviren.quavero.TestPhone.text;
import static com.torviren.quavero.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Looper;

import com.torviren.quavero.R;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.widget.DayNightSummary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

/**
 * Data tab (TabbedActivity page 2) on the phone's traffic counters: 62 MB down and 6 MB up in all,
 * 20 MB and 1 MB of it on mobile; three apps with their own counters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataTabTest.AppTraffic.class)
public class DataTabTest {

    /** The phone's per-app traffic counters, which Robolectric doesn't count. */
    @Implements(TrafficStats.class)
    public static class AppTraffic extends ShadowTrafficStats {
        /**
         * Maps a uid to {sent, received}. The map is static, so entries outlive a test unless
         * cleared, and TotalUsageTest writes to it too.
         */
        public static final Map<Integer, long[]> sentAndReceived = new HashMap<Integer, long[]>();

        @Implementation
        protected static long getUidTxBytes(int uid) {
            long[] bytes = sentAndReceived.get(uid);
            // A uid with no entry reads as 0 bytes; index 0 holds the bytes sent.
            return bytes == null ? 0 : bytes[0];
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            long[] bytes = sentAndReceived.get(uid);
            // Index 1 holds the bytes received.
            return bytes == null ? 0 : bytes[1];
        }
    }

    @Rule
    public final TestPhone phone = new TestPhone().served("in");
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes an app that the package manager lists with the INTERNET permission, a label and a uid,
     * maps the uid back to the package name, and gives the uid its counter values.
     */
    private void install(String packageName, String label, int uid, long sent, long received) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setNameForUid(uid, packageName);
        AppTraffic.sentAndReceived.put(uid, new long[] {sent, received});
    }

    @Test
    public void showsMobileAndWifiBytesAndTopApps() throws Exception {
        install("com.example.video", "Video", 10101, 2000000, 50000000);
        install("com.example.chat", "Chat", 10102, 3000000, 4000000);
        install("com.example.mail", "Mail", 10103, 1000, 5000000);
        ShadowTrafficStats.setTotalTxBytes(6000000);
        ShadowTrafficStats.setTotalRxBytes(62000000);
        ShadowTrafficStats.setMobileTxBytes(1000000);
        ShadowTrafficStats.setMobileRxBytes(20000000);
        Activity tabs = TestPhone.openTab(context, 2);
        // As the phone tells of its connection, the tab starts recording the counters.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        DayNightSummary mobile = (DayNightSummary) tabs.findViewById(R.id.summaryCircleDay);
        String mobileDownload = context.getString(R.string.downloaded, FormatUtils.formatBytes(20000000));
        // Waits for both the mobile circle and the third app row, so the asserts below read views
        // that have finished loading.
        waitFor(() -> mobileDownload.equals(mobile.getBottomText1()) && "Mail".equals(text(tabs, R.id.name3)));
        DayNightSummary wifi = (DayNightSummary) tabs.findViewById(R.id.summaryCircleNight);
        assertEquals(context.getString(R.string.uploaded, FormatUtils.formatBytes(1000000)), mobile.getBottomText2());
        // Wi-Fi is total minus mobile: 62,000,000 - 20,000,000 = 42,000,000 received.
        assertEquals(context.getString(R.string.downloaded, FormatUtils.formatBytes(42000000)), wifi.getBottomText1());
        // Likewise 6,000,000 - 1,000,000 = 5,000,000 sent.
        assertEquals(context.getString(R.string.uploaded, FormatUtils.formatBytes(5000000)), wifi.getBottomText2());
        // Most downloaded and uploaded together: Video, Chat, Mail.
        assertEquals("Video", text(tabs, R.id.name1));
        assertEquals("Chat", text(tabs, R.id.name2));

        // By uploaded bytes alone: Chat 3,000,000, Video 2,000,000, Mail 1,000.
        shadowOf(tabs).clickMenuItem(R.id.menu_uploaded);
        waitFor(() -> "Chat".equals(text(tabs, R.id.name1)));
        assertEquals("Video", text(tabs, R.id.name2));

        tabs.findViewById(R.id.viewAll).performClick();
        Activity all = TestPhone.openNext(Activity.class);
        waitFor(() -> "Chat".equals(text(all, R.id.name1)) && "Mail".equals(text(all, R.id.name3)));

        // Mail sends 1.5 MB, the phone restarts (the counters start again from 0), Mail sends 1 MB:
        // both lists refresh, Mail now before Video.
        AppTraffic.sentAndReceived.put(10103, new long[] {1501000, 6000000});
        // At shutdown Mail's sent counter stands 1,500,000 above its last reading of 1,000.
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the map and then setting only Mail makes the counters start again from 0 at
        // boot; the other apps now read 0.
        AppTraffic.sentAndReceived.clear();
        AppTraffic.sentAndReceived.put(10103, new long[] {1000000, 500000});
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Both lists are still sorted by uploaded bytes: Chat 3,000,000, Mail 1,501,000 +
        // 1,000,000 = 2,501,000, Video 2,000,000. Mail therefore moves to second place.
        waitFor(() -> "Mail".equals(text(tabs, R.id.name2)) && "Mail".equals(text(all, R.id.name2)));
        assertEquals("Video", text(tabs, R.id.name3));
        assertEquals("Video", text(all, R.id.name3));
    }
}
