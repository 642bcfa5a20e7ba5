package com.torviren.quavero.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.queries.MobileBytesQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class TotalUsageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void counters(int totalTx, int totalRx, int mobileTx, int mobileRx) {
        ShadowTrafficStats.setTotalTxBytes(totalTx);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
    }

    @Test
    public void mobileBytesAddUpTheTrafficCounterDeltas() {
        PhoneHistory.install();
        counters(20000, 100000, 10000, 50000);
        UsageDatabase db = UsageDatabase.getInstance(context);
        db.getWritableDatabase();
        counters(30000, 120000, 13000, 60000);
        InternetUsageTable2.recordUsage(context);
        // Less than 4 KB more: not recorded yet
        counters(30100, 120100, 13100, 60100);
        InternetUsageTable2.recordUsage(context);

        Cursor sums = MobileBytesQuery.buildTrafficQuery(context, "0", String.valueOf(Long.MAX_VALUE))
                .query(db.getReadableDatabase());
        sums.moveToFirst();
        assertEquals(13000, sums.getLong(sums.getColumnIndex("mobile_bytes_txs")));
        assertEquals(60000, sums.getLong(sums.getColumnIndex("mobile_bytes_rxs")));
        sums.close();
    }
}
