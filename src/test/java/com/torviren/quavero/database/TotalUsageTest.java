/*
 * Checks that usage totals in the usage database survive a phone restart. The tests move the
 * traffic counters that Robolectric shadows, send the shutdown and boot broadcasts, and read the
 * sums back with SQL. The phone-wide test records mobile bytes through TotalInternetUsageTable and
 * reads them with MobileBytesQuery. The per-app test drives the uid counters of
 * DataTabTest.AppTraffic and sums the InternetUsage table. Each broadcast is followed by idling
 * the main looper, so its receivers run before the counters change again.
 */
package com.torviren.quavero.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.TestPhone;
import com.torviren.quavero.datausage.DataTabTest;
import com.torviren.quavero.queries.MobileBytesQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class TotalUsageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the four phone-wide counters in one step, in the order total sent, total received,
     * mobile sent, mobile received.
     */
    private static void counters(int totalTx, int totalRx, int mobileTx, int mobileRx) {
        ShadowTrafficStats.setTotalTxBytes(totalTx);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
    }

    @Test
    public void mobileBytesAddUpTheTrafficCounterDeltasAcrossARestart() {
        PhoneHistory.install();
        counters(20000, 100000, 10000, 50000);
        UsageDatabase db = UsageDatabase.getInstance(context);
        // The database is opened, and so created, before the counters move and before the first
        // recordUsage call.
        db.getWritableDatabase();
        counters(30000, 120000, 13000, 60000);
        TotalInternetUsageTable.recordUsage(context);
        // Less than 4 KB more: not recorded yet
        counters(30100, 120100, 13100, 60100);
        TotalInternetUsageTable.recordUsage(context);

        // The first record keeps the mobile counters as they stood, 13000 and 60000; the 100 bytes
        // more of the second call are not added yet.
        assertMobileBytes(db, 13000, 60000);

        // The phone restarts: its counters start again from 0
        counters(40000, 140000, 14000, 64000);
        // At shutdown the mobile counters stand 1000 sent and 4000 received above the last record
        // (14000 - 13000, 64000 - 60000), which also takes in the 100 bytes left out earlier.
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // After boot the counters are lower than before, and the expected sums add them whole,
        // 6000 and 8000, instead of subtracting the old readings.
        counters(9000, 20000, 6000, 8000);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        TotalInternetUsageTable.recordUsage(context);
        // Worked total: 13000 + 1000 + 6000 = 20000 sent and 60000 + 4000 + 8000 = 72000 received.
        assertMobileBytes(db, 13000 + 1000 + 6000, 60000 + 4000 + 8000);
    }

    @Test
    @Config(shadows = DataTabTest.AppTraffic.class)
    public void anAppThatOnlyReceivesIsCountedOnceAndKeptAcrossARestart() throws Exception {
        PhoneHistory.install();
        PackageInfo radio = new PackageInfo();
        radio.packageName = "com.example.radio";
        radio.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        radio.applicationInfo = new ApplicationInfo();
        radio.applicationInfo.packageName = radio.packageName;
        radio.applicationInfo.uid = 10104;
        shadowOf(context.getPackageManager()).installPackage(radio);
        // The uid sends nothing and receives 5,000,000 bytes; the shadowed getUidRxBytes reads
        // this entry from the shared static map.
        DataTabTest.AppTraffic.sentAndReceived.put(10104, new long[] {0, 5000000});
        // opening the database records the apps' traffic
        UsageDatabase.getInstance(context).getWritableDatabase();
        // Recording runs off the test thread, so the test polls the table until the first
        // 5,000,000 bytes are in.
        TestPhone.waitFor(() -> receivedBytes() == 5000000);
        InternetUsageTable.updateUsage(context);

        // 0.5 MB more, then the phone restarts and its counters start again from 0
        DataTabTest.AppTraffic.sentAndReceived.put(10104, new long[] {0, 5500000});
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // With its entry gone, the uid reads 0 after boot, like a counter that started again.
        DataTabTest.AppTraffic.sentAndReceived.clear();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The shutdown adds only the 500,000 since the last update, so the total is 5,500,000 and
        // not the 10,500,000 that counting both readings whole would give.
        assertEquals(5500000, receivedBytes());
    }

    private long receivedBytes() {
        // SQLite's TOTAL gives 0.0 rather than NULL when there are no rows, so the poll reads 0
        // before anything is recorded.
        return DatabaseUtils.longForQuery(UsageDatabase.getInstance(context).getReadableDatabase(),
                "SELECT TOTAL(bytes_rx) FROM InternetUsage", null);
    }

    private void assertMobileBytes(UsageDatabase db, long sent, long received) {
        // The bounds "0" and Long.MAX_VALUE, passed as strings, take in every recorded row.
        Cursor sums = MobileBytesQuery.buildTrafficQuery(context, "0", String.valueOf(Long.MAX_VALUE))
                .query(db.getReadableDatabase());
        sums.moveToFirst();
        assertEquals(sent, sums.getLong(sums.getColumnIndex("mobile_bytes_txs")));
        assertEquals(received, sums.getLong(sums.getColumnIndex("mobile_bytes_rxs")));
        sums.close();
    }
}
