/*
 * Keeps a snapshot of each app's cumulative sent and received byte counters as JSON in private
 * preferences, and turns the difference from the last snapshot into rows of the InternetUsage
 * table. updateUsage reads the stored snapshot, walks the installed packages that request
 * INTERNET, reads their per-uid counters and inserts one row per app whose counters moved. All
 * inserts run in one transaction; the new snapshot is written only after that transaction is
 * marked successful, and the table's observers are notified in every case.
 */
package com.torviren.quavero.database;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;

import com.torviren.quavero.util.DataUsageReader;
import com.torviren.quavero.util.DateUtils2;
import com.torviren.quavero.util.NetworkNameResolver;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUsageStore {

	/**
	 * Per-app totals; Gson serializes and restores this list as the whole snapshot.
	 */
	List<AppUsage> usages = new ArrayList<AppUsage>();
	
	static AppUsageStore load(Context context) {
		final Gson gson = new Gson();
		SharedPreferences preferences = context.getSharedPreferences("AppsInternetUsagePref", Context.MODE_PRIVATE);
		String json = preferences.getString("AppInternetUsageModelArray", "");
		// Gson returns null for the empty default string, so callers get null when no snapshot was
		// ever stored.
		return gson.fromJson(json, AppUsageStore.class);
	}

	static void clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("AppsInternetUsagePref", Context.MODE_PRIVATE);
		// With the key gone, the next updateUsage finds no previous totals and records each app's
		// full current count as its delta.
		preferences.edit().remove("AppInternetUsageModelArray").commit();
	}
	
	static void updateUsage(Context context) {
		final Gson gson = new Gson();
		final SharedPreferences preferences = context.getSharedPreferences("AppsInternetUsagePref", Context.MODE_PRIVATE);
		final String json = preferences.getString("AppInternetUsageModelArray", "");
		AppUsageStore storedUsage = gson.fromJson(json, AppUsageStore.class);
		if (storedUsage == null) {
			storedUsage = new AppUsageStore();
		}
		// Indexed by package name for the delta lookup below; if a name repeats, the later entry
		// wins.
		Map<String, AppUsage> lastUsages = new HashMap<String, AppUsage>();
		for (AppUsage usage : storedUsage.usages) {
			lastUsages.put(usage.packageName, usage);
		}

		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> allInstalledApps = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        
		long currentBytesSent = 0;
		long currentBytesReceived = 0;
		// The replacement snapshot, filled during the loop and persisted only after the
		// transaction succeeds.
		AppUsageStore appInternetUsageModelArray =  new AppUsageStore();
		ContentValues values = new ContentValues(InternetUsageTable.columnDefs.length);
		final UsageDatabase db = UsageDatabase.getInstance(context);
		try {
			SQLiteDatabase writable = db.getRawWritableDatabase();
			try {
				writable.beginTransaction();
				for (PackageInfo installedApp : allInstalledApps) {
					PackageInfo app;
					try {
						// A second lookup is needed to get the requested permissions; a package
						// that vanished since the list was taken comes back null and is skipped.
						app = packageManager.getPackageInfo(installedApp.packageName,
								PackageManager.GET_PERMISSIONS);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						app = null;
					}

					if (app != null && app.requestedPermissions != null) {
	
						for (String p : app.requestedPermissions) {
							if (Manifest.permission.INTERNET.equals(p)) {
								if (installedApp.applicationInfo != null) {
			
									currentBytesSent = TrafficStats.getUidTxBytes(installedApp.applicationInfo.uid);
									currentBytesReceived = TrafficStats.getUidRxBytes(installedApp.applicationInfo.uid);
									// If either counter is UNSUPPORTED the app gets neither a row
									// nor a snapshot entry.
									if (currentBytesSent != TrafficStats.UNSUPPORTED && currentBytesReceived != TrafficStats.UNSUPPORTED) {
	
										// Both counters zero is taken to mean the per-uid stats
										// gave nothing, so the byte counts are read from
										// DataUsageReader instead.
										if(currentBytesSent == 0 && currentBytesReceived ==0) {
											currentBytesSent = DataUsageReader.getTcpSentBytes(installedApp.applicationInfo.uid);
											currentBytesReceived = DataUsageReader.getTcpReceivedBytes(installedApp.applicationInfo.uid);
										}
										
										// Only apps with at least one counter nonzero go into the new
										// snapshot. An app left out has no stored totals next
										// time, so its next delta is its full count.
										if(currentBytesSent != 0 || currentBytesReceived != 0){
											appInternetUsageModelArray.usages.add(new AppUsage(currentBytesSent, currentBytesReceived, installedApp.applicationInfo.uid, installedApp.applicationInfo.packageName));
										}

										long lastBytesSent = 0;
										long lastBytesReceived = 0;
										AppUsage prevUsage = lastUsages.get(installedApp.applicationInfo.packageName);
										if (prevUsage != null) {
											lastBytesSent = prevUsage.txBytes;
											lastBytesReceived = prevUsage.rxBytes;
										}

										// Example: stored totals 1000 sent and 4000 received,
										// current 1500 and 4000, give a delta of 500 and 0; one
										// nonzero side is enough to insert a row.
										long txBytes = currentBytesSent - lastBytesSent;
										long rxBytes = currentBytesReceived - lastBytesReceived;
										
										if (txBytes != 0 || rxBytes != 0) {
											// The snapshot entry above was already added under the
											// original package name, so the lookup key stays
											// stable even though the name is overwritten here.
											installedApp.applicationInfo.packageName = NetworkNameResolver.getPackageNameForUid(context, installedApp.applicationInfo.uid);
											// descriptionRes is reused to carry the app row id
											// returned by upsertApp, which becomes the new row's
											// app_id.
											installedApp.applicationInfo.descriptionRes = (int) ((AppsTable) db.dataTable).upsertApp(
													context, installedApp.applicationInfo.uid,
													NetworkNameResolver.getAppNameForUid(context, installedApp.applicationInfo.uid),
													installedApp.applicationInfo.packageName);
									        // One ContentValues is reused for every insert, so it
									        // is cleared to drop the previous app's values.
									        values.clear();
									        values.put("bytes_tx", txBytes);
									        values.put("bytes_rx", rxBytes);
											values.put("date", DateUtils2.getCurrentTimestamp());
											values.put("app_id", installedApp.applicationInfo.descriptionRes);
											writable.insert("InternetUsage", null, values);
										}
									}
								}
							}
						}
					}

				}
				// If anything above throws, neither the rows nor the new snapshot are kept, and
				// the next run measures against the old snapshot again.
				writable.setTransactionSuccessful();
				preferences.edit()
						.putString("AppInternetUsageModelArray",
								gson.toJson(appInternetUsageModelArray)).commit();
			} finally {
				writable.endTransaction();
				// Runs whether or not the transaction committed.
				db.flush();
			}
		} finally {

			// Observers of the usage table are told of a change even when the update failed.
			db.internetUsageTable.notifyChange();
		}
	}

}
