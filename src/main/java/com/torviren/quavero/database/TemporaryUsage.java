/*
 * Records traffic since the TotalUsageModel baseline as a pending snapshot and later turns it into
 * a usage row. saveTemporaryUsage stores the deltas as JSON under TemporaryUsageModel in the
 * TotalUsage preferences, the file TotalUsageModel also uses; flushTemporaryUsage reads the
 * snapshot back, inserts it through TotalUsageModel.insertRow when any delta is positive, then
 * removes it.
 */
package com.torviren.quavero.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.torviren.quavero.util.DateUtils2;

class TemporaryUsage {

    long totalTx;
    long totalRx;
    long mobileTx;
    long mobileRx;
    long timestamp;

    private TemporaryUsage() {
    }

    public static void saveTemporaryUsage(Context context) {

        // With no stored model the baseline is all zeros, so each delta equals the full counter.
        TotalUsageModel temporaryUsage = TotalUsageModel.load(context);

        if (temporaryUsage == null) {
            temporaryUsage = new TotalUsageModel();
        }

        final long currentTotalTx = TrafficStats.getTotalTxBytes();
        final long currentTotalRx = TrafficStats.getTotalRxBytes();
        final long currentMobileTotalTx = TrafficStats.getMobileTxBytes();
        final long currentMobileTotalRx = TrafficStats.getMobileRxBytes();

        // If any counter is UNSUPPORTED, nothing is written and any earlier snapshot stays.
        if (currentTotalTx != TrafficStats.UNSUPPORTED &&
                currentTotalRx != TrafficStats.UNSUPPORTED &&
                currentMobileTotalTx != TrafficStats.UNSUPPORTED &&
                currentMobileTotalRx != TrafficStats.UNSUPPORTED) {

            final com.google.gson.Gson gson = new com.google.gson.Gson();

            SharedPreferences totalUsagePrefs = context.
                    getSharedPreferences("TotalUsage", Context.MODE_PRIVATE);

            TemporaryUsage usage = new TemporaryUsage();

            // For example a counter of 50000 with a baseline of 20000 stores 30000; deltas are not
            // clamped here and may be negative.
            usage.totalTx = currentTotalTx - temporaryUsage.lastTotalTx;
            usage.totalRx = currentTotalRx - temporaryUsage.lastTotalRx;
            usage.mobileTx = currentMobileTotalTx - temporaryUsage.lastMobileTx;
            usage.mobileRx = currentMobileTotalRx - temporaryUsage.lastMobileRx;
            usage.timestamp = DateUtils2.getCurrentTimestamp();

            // Each save replaces the earlier snapshot rather than adding to it.
            totalUsagePrefs.edit().putString("TemporaryUsageModel", gson.toJson(usage)).commit();
        }
    }

    static void flushTemporaryUsage(Context context) {

        final com.google.gson.Gson gson = new com.google.gson.Gson();

        SharedPreferences totalUsagePrefs = context.
                getSharedPreferences("TotalUsage", Context.MODE_PRIVATE);

        TemporaryUsage usage = gson.fromJson(totalUsagePrefs.
                getString("TemporaryUsageModel", ""), TemporaryUsage.class);

        if (usage == null) {
            usage = new TemporaryUsage();
        }

        // Negative deltas are clamped to 0: totalTx -100 with totalRx 500 writes 0 and 500.
        if (usage.totalTx > 0 || usage.totalRx > 0 || usage.mobileTx > 0 || usage.mobileRx > 0) {

            TotalUsageModel.insertRow(context, Math.max(usage.totalTx, 0L), Math.max(usage.totalRx, 0L),
                    Math.max(usage.mobileTx, 0L), Math.max(usage.mobileRx, 0L), usage.timestamp, null);
        }

        // The snapshot is removed even when no row was written.
        totalUsagePrefs.edit().remove("TemporaryUsageModel").commit();
    }
}
