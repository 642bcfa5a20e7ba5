/*
 * Tracks device traffic from TrafficStats as JSON under TotalUsageModel in the TotalUsage
 * preferences: the last raw counters (the baseline) and running sums. saveUsage computes deltas
 * against the baseline and, only when all four are non-negative and one exceeds 4096 bytes, adds
 * them to the sums, moves the baseline, saves the state and writes a TotalInternetUsage row
 * through insertRow. reset zeroes the baseline so the next delta counts from zero, and insertRow
 * also serves TemporaryUsage.
 */
package com.torviren.quavero.database;

import static com.torviren.quavero.util.Constants.unknownLabel;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;

import com.torviren.quavero.util.DateUtils2;
import com.torviren.quavero.util.Logger;
import com.torviren.quavero.util.NetworkUtils;

import java.util.Arrays;

class TotalUsageModel {

    /**
     * The sums grow by each recorded delta; the last fields hold the counters at the last recorded
     * save.
     */
    long totalTxSum;
    long totalRxSum;
    long lastTotalTx;
    long lastTotalRx;
    long mobileTxSum;
    long mobileRxSum;
    long lastMobileTx;
    long lastMobileRx;

    /**
     * Returns null when nothing is stored, since the default is an empty string.
     */
    public static TotalUsageModel load(Context context) {

        return new com.google.gson.Gson().fromJson(context.getSharedPreferences("TotalUsage", Context.MODE_PRIVATE).
                getString("TotalUsageModel", ""), TotalUsageModel.class);
    }

    /**
     * Only the baseline is cleared and the sums are kept; with no stored state nothing is written.
     */
    static void reset(Context context) {

        final com.google.gson.Gson gson = new com.google.gson.Gson();

        SharedPreferences totalUsagePrefs = context.
                getSharedPreferences("TotalUsage", Context.MODE_PRIVATE);

        TotalUsageModel usage = gson.fromJson(totalUsagePrefs.
                getString("TotalUsageModel", ""), TotalUsageModel.class);

        if (usage != null) {
            usage.lastTotalTx = 0;
            usage.lastTotalRx = 0;
            usage.lastMobileTx = 0;
            usage.lastMobileRx = 0;

            totalUsagePrefs.edit().putString("TotalUsageModel", gson.toJson(usage)).commit();
        }
    }

    public static void recordUsage(Context context) {

        // A null database makes insertRow open the writable database itself.
        saveUsage(context, null);
    }

    public static void saveUsage(Context context, SQLiteDatabase rawDb) {

        final com.google.gson.Gson gson = new com.google.gson.Gson();

        SharedPreferences totalUsagePrefs = context.getSharedPreferences("TotalUsage", Context.MODE_PRIVATE);

        TotalUsageModel usage = gson.fromJson(totalUsagePrefs.
                getString("TotalUsageModel", ""), TotalUsageModel.class);

        if (usage == null) {
            usage = new TotalUsageModel();
        }

        final long currentTotalTx = TrafficStats.getTotalTxBytes();
        final long currentTotalRx = TrafficStats.getTotalRxBytes();
        final long currentMobileTotalTx = TrafficStats.getMobileTxBytes();
        final long currentMobileTotalRx = TrafficStats.getMobileRxBytes();

        // If any counter is UNSUPPORTED only a debug line is logged.
        if (currentTotalTx != TrafficStats.UNSUPPORTED &&
                currentTotalRx != TrafficStats.UNSUPPORTED &&
                currentMobileTotalTx != TrafficStats.UNSUPPORTED &&
                currentMobileTotalRx != TrafficStats.UNSUPPORTED) {

            // For example a counter of 1010000 against a baseline of 1000000 gives a delta of
            // 10000.
            long toBeInsertedTx = currentTotalTx - usage.lastTotalTx;
            long toBeInsertedRx = currentTotalRx - usage.lastTotalRx;
            long toBeInsertedMobileTx = currentMobileTotalTx - usage.lastMobileTx;
            long toBeInsertedMobileRx = currentMobileTotalRx - usage.lastMobileRx;

            // A negative delta means a counter is below the baseline; then nothing is recorded,
            // the baseline stays and the values go to Google Analytics and the error log.
            if ((toBeInsertedTx >= 0 && toBeInsertedRx >= 0) &&
                    (toBeInsertedMobileTx >= 0 && toBeInsertedMobileRx >= 0)) {

                Logger.debug(">>>Total Usage debug", toBeInsertedTx + ":" + toBeInsertedRx);

                // Small deltas leave the baseline in place so they add up: 3000 bytes now is
                // skipped, 2000 more later gives 5000 and is recorded.
                if (TotalInternetUsageTable.exceedsMinimum(toBeInsertedTx, toBeInsertedRx, toBeInsertedMobileTx, toBeInsertedMobileRx)) {

                    usage.totalTxSum += toBeInsertedTx;
                    usage.totalRxSum += toBeInsertedRx;
                    usage.mobileTxSum += toBeInsertedMobileTx;
                    usage.mobileRxSum += toBeInsertedMobileRx;

                    usage.lastTotalTx = currentTotalTx;
                    usage.lastTotalRx = currentTotalRx;
                    usage.lastMobileTx = currentMobileTotalTx;
                    usage.lastMobileRx = currentMobileTotalRx;

                    // State is committed before the row is written, so a failing insert still
                    // leaves the delta in the sums and baseline.
                    totalUsagePrefs.edit().putString("TotalUsageModel", gson.toJson(usage)).commit();

                    insertRow(context, toBeInsertedTx, toBeInsertedRx, toBeInsertedMobileTx, toBeInsertedMobileRx,
                            DateUtils2.getCurrentTimestamp(), rawDb);
                } else {
                    Logger.info("TotalInternetUsage", "less than 4KB data, skipping");
                }

            } else {
                String error = "TotalUsageModel.update:>toBeInsertedTx:" + toBeInsertedTx + " toBeInsertedRx:" +
                        toBeInsertedRx + " currentTotalTx:" + currentTotalTx + " currentTotalRx:" +
                        currentTotalRx + " toBeInsertedMobileTx:" + toBeInsertedMobileTx +
                        " toBeInsertedMobileRx:" + toBeInsertedMobileRx + " currentMobileTotalTx:" + currentMobileTotalTx +
                        " currentMobileTotalRx:" + currentMobileTotalRx;

                com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).getLogger().error(error);
                Logger.error("TotalInternetUsage", error);
            }
        } else {

            Logger.debug(">>>", "TrafficStats.UNSUPPORTED");
        }
    }

    static void insertRow(Context context, long totalTx, long totalRx, long mobileTx, long mobileRx, long timestamp, SQLiteDatabase rawDb) {

        UsageDatabase db = UsageDatabase.getInstance(context);

        // Lets a caller that already holds a connection, such as
        // TotalInternetUsageTable.onSchemaReady, write through it.
        SQLiteDatabase conn = (rawDb == null ? db.getRawWritableDatabase() : rawDb);

        try {

            String networkType = NetworkUtils.getNetworkGeneration(context);

            // With any mobile bytes, a generation outside NETWORK_TYPES is stored as unknownLabel;
            // with none, the value is stored as returned.
            if ((mobileRx > 0 || mobileTx > 0) &&
                    !Arrays.asList(NetworkUtils.NETWORK_TYPES).contains(networkType)) {
                networkType = unknownLabel;
            }

            ContentValues values = new ContentValues();
            values.put("date", timestamp);
            values.put("bytes_tx", totalTx);
            values.put("bytes_rx", totalRx);
            values.put("mobile_bytes_tx", mobileTx);
            values.put("mobile_bytes_rx", mobileRx);
            values.put("network_type", networkType);

            // mobileBytesTable adds its values to the row before it is inserted.
            db.mobileBytesTable.putLocation(values);

            conn.insert("TotalInternetUsage", null, values);

            // Observers are notified after the insert, and the database is flushed even if a step
            // throws.
            db.mobileBytesTable.notifyChange();
        } finally {
            db.flush();
        }
    }
}
