/*
 * Records how many bytes each app holding the INTERNET permission sent and received since the
 * totals held in AppUsageStore, and later writes those changes to the InternetUsage table.
 * saveUsage builds a snapshot of per-app differences and stores it as JSON in shared preferences.
 * flushPendingUsage reads that JSON back and inserts one row per entry inside a single
 * transaction, removing the stored snapshot only after every insert ran. The two methods share the
 * preference file and key, so saveUsage must run first for a flush to have anything to write.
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
import android.util.Log;

import com.torviren.quavero.util.DataUsageReader;
import com.torviren.quavero.util.DateUtils2;
import com.torviren.quavero.util.NetworkNameResolver;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Temporary storage for the change in tx and rx bytes of each app.
 * <p/>
 * Changes are computed as (bytes currently reported for the app) - (bytes in the stored usage) = change.
 * The snapshot is kept in shared preferences until it is written to the database.
 */
public class AppUsageSnapshot
{
	/**
	 * Per-app byte differences; each AppUsage here holds a change, not a running total.
	 */
	List<AppUsage> usages = new ArrayList<>();
	/**
	 * Capture time of the snapshot; every row written by flushPendingUsage gets this same date
	 * after local conversion.
	 */
	long timestamp;

	public static void saveUsage(Context context)
	{
		AppUsageStore appUsageStore = AppUsageStore.load(context);

		// Without a stored total every app counts from zero, so its difference equals its full
		// current count.
		if(appUsageStore == null)
			appUsageStore = new AppUsageStore();

		SharedPreferences prefs = context.getSharedPreferences("AppsInternetUsagePref", Context.MODE_PRIVATE);

		// Keyed by package name, so stored totals are matched to installed apps by package rather
		// than by uid.
		Map<String, AppUsage> uidAppUsageMap = new HashMap<>();
		for(AppUsage appUsage : appUsageStore.usages)
			uidAppUsageMap.put(appUsage.packageName, appUsage);

		PackageManager pm = context.getPackageManager();

		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);

		AppUsageSnapshot newApps = new AppUsageSnapshot();
		newApps.timestamp = DateUtils2.getCurrentTimestamp();

		for (PackageInfo appInfo : packages)
		{
			if (appInfo.requestedPermissions != null)
			{
				for (String permission : appInfo.requestedPermissions)
				{
					if (Manifest.permission.INTERNET.equals(permission))
					{
						if (appInfo.applicationInfo != null)
						{
							long currentTx = TrafficStats.getUidTxBytes(appInfo.applicationInfo.uid);
							long currentRx = TrafficStats.getUidRxBytes(appInfo.applicationInfo.uid);

							// A counter reported as UNSUPPORTED in either direction leaves this
							// app out of the snapshot.
							if (currentTx == TrafficStats.UNSUPPORTED || currentRx == TrafficStats.UNSUPPORTED)
								continue;
							else
							{
								// fall back to the TCP counters when traffic stats report nothing
								if (currentTx == 0 && currentRx == 0)
								{
									currentTx = DataUsageReader.getTcpSentBytes(appInfo.applicationInfo.uid);
									currentRx = DataUsageReader.getTcpReceivedBytes(appInfo.applicationInfo.uid);
								}

								long txBytes = 0;
								long rxBytes = 0;
								AppUsage storedUsage = uidAppUsageMap.get(appInfo.applicationInfo.packageName);

								if(storedUsage != null)
								{
									txBytes = storedUsage.txBytes;
									rxBytes = storedUsage.rxBytes;
								}

								// Example: stored tx 1000 and rx 200 with current tx 1500 and rx
								// 200 give differences 500 and 0, so an entry is still added.
								long txDifference = currentTx - txBytes;
								long rxDifference = currentRx - rxBytes;

								// An entry is recorded when either direction changed. A change
								// in only one direction is also stored.
								if(txDifference != 0 || rxDifference != 0)
								{
									newApps.usages.add(new AppUsage(txDifference,
											rxDifference, appInfo.applicationInfo.uid, appInfo.applicationInfo.packageName));
								}
							}
						}
					}
				}
			}
		}

		Gson gson = new Gson();
		// commit writes synchronously, and putting the key replaces any earlier snapshot that was
		// not yet flushed.
		prefs.edit().putString("TemporaryAppInternetUsageModelArray", gson.toJson(newApps)).commit();
	}

	/**
	 * Insert pending usage into the database.
	 */
	static void flushPendingUsage(Context context)
	{
		Gson gson  = new Gson();
		SharedPreferences prefs = context.getSharedPreferences("AppsInternetUsagePref", Context.MODE_PRIVATE);
		// Gson maps the stored JSON back onto the usages list and the timestamp field.
		AppUsageSnapshot newAppModel = gson.fromJson(prefs.getString("TemporaryAppInternetUsageModelArray", ""), AppUsageSnapshot.class);

		// Nothing is written when no snapshot could be read from the preference.
		if (newAppModel != null)
		{
			UsageDatabase usageDatabase = UsageDatabase.getInstance(context);
			SQLiteDatabase database = usageDatabase.getRawWritableDatabase();
			database.beginTransaction();
			int appId;
			String packageName;
			ContentValues values = new ContentValues(InternetUsageTable.columnDefs.length);

			try
			{
				long date = newAppModel.timestamp;

				for (AppUsage appUsage : newAppModel.usages)
				{
					packageName = NetworkNameResolver.getPackageNameForUid(context, appUsage.uid);
					// Each uid is resolved again through NetworkNameResolver, and upsertApp
					// returns the row id that the usage row links to as app_id.
					appId = (int) ((AppsTable) usageDatabase.dataTable).upsertApp(context, appUsage.uid,
							NetworkNameResolver.getAppNameForUid(context, appUsage.uid), packageName);
					// One ContentValues is reused for every row, so it is cleared first.
					values.clear();
					values.put("bytes_tx", appUsage.txBytes);
					values.put("bytes_rx", appUsage.rxBytes);
					values.put("date", DateUtils2.toLocalTimestamp(date));
					values.put("app_id", appId);

					database.insert("InternetUsage", null, values);
				}

				database.setTransactionSuccessful();
				// The preference is removed only after all inserts ran; if one throws, the
				// snapshot stays and the transaction ends without success.
				prefs.edit().remove("TemporaryAppInternetUsageModelArray").commit();
			} finally
			{
				// endTransaction commits only when setTransactionSuccessful was reached; otherwise
				// the inserts are rolled back.
				database.endTransaction();

				try
				{
					// A failing flush is logged and not rethrown, so it cannot replace an
					// exception already leaving the try block.
					usageDatabase.flush();
				} catch (Exception e)
				{
					Log.e("AppUsageSnapshot", "Database flush failed", e);
				}
			}
		}
	}
}
