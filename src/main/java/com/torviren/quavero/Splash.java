/*
 * Shows a splash screen on first launch while a background service prepares the usage database,
 * then hands off to the summary screen. The activity adds SplashFragment and starts
 * DatabaseLoadingService only on first creation, and it listens for the service's progress intents
 * through a local broadcast receiver. The service loads contacts into the database and retries
 * with exponential back-off while the carrier check still reports a single carrier. It then
 * broadcasts 100 on success or -1 on failure. A splash version stored in default shared
 * preferences decides whether the splash appears again, and the service stores it when loading
 * succeeds.
 */
package com.torviren.quavero;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.FacebookLogger;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.CarrierDatabaseCheck;
import com.torviren.quavero.util.Logger;
import com.torviren.quavero.util.NetworkUtils;
import com.torviren.quavero.util.TelephonyUtils;

public class Splash extends AppCompatActivity {
    private static final String KEY_SPLASH_VERSION = "KEY_SPLASH_VERSION";
    /**
     * shouldShowSplash compares the stored version with this constant, so raising it makes the
     * splash appear again for users who saw an older one.
     */
    private static final int SPLASH_VERSION = 1;
    /**
     * Tracks whether progressReceiver is registered, so register and unregister stay paired and a
     * second unregister call is skipped.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver progressReceiver = new DatabaseProgressReceiver(
	    this);
    private boolean loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_frame);
	// This runs only on first creation, because after a configuration change the fragment manager
	// restores the fragment. The receiver is still registered below every time, since registration
	// belongs to this activity instance.
	if (savedInstanceState == null) {
	    getSupportFragmentManager().beginTransaction()
		    .replace(R.id.frame, new SplashFragment()).commit();
	    startDatabaseLoading();
	}
	registerProgressReceiver();
    }

    public static boolean shouldShowSplash(Context context) {
	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(context);
	// With no stored value the default 0 is below SPLASH_VERSION 1, so a fresh install shows the
	// splash; once markSplashShown stores 1 it no longer does.
	int shownVersion = prefs.getInt(KEY_SPLASH_VERSION, 0);
	return shownVersion < SPLASH_VERSION;
    }

    public static void markSplashShown(Context context) {
	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(context);
	SharedPreferences.Editor updater = prefs.edit();
	updater.putInt(KEY_SPLASH_VERSION, SPLASH_VERSION);
	// Also drops an older boolean key with a different name, so it does not linger beside the
	// version number.
	updater.remove("com.torviren.quavero.Splash.SHOW_SPLASH");
	// commit writes synchronously, so the version is saved before the service goes on to broadcast
	// completion.
	updater.commit();
    }

    @Override
    protected void onStart() {
	super.onStart();
	// get country code to set charge-only callLog/sms defaults
	String countryCode = TelephonyUtils
		.getSimOrNetworkCountry(getApplicationContext());
	applyChargeOnlyDefaults(countryCode);
    }

    private void registerProgressReceiver() {
	// Unregistering first keeps a repeated call from registering the same receiver twice.
	unregisterProgressReceiver();
	IntentFilter filter = new IntentFilter();
	filter.addAction(DatabaseLoadingService.progressUpdateAction);
	LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, filter);
	receiverRegistered = true;
    }

    private void unregisterProgressReceiver() {
	if (receiverRegistered) {
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
	    receiverRegistered = false;
	}
    }

    public void startDatabaseLoading() {
	// Without a network connection the service is not started; the fragment shows its retry state
	// and a Wi-Fi dialog is offered instead.
	if (NetworkUtils.isNetworkConnected(this) == true) {
	    loadFailed = false;
	    startService(new Intent(this, DatabaseLoadingService.class));
	} else {
	    showLoadingError();
	    NetworkUtils.showWifiDialog(this);
	}
    }

    private void applyChargeOnlyDefaults(String countryCode) {
	// apply charge-only default settings if in PK
	if (countryCode.equalsIgnoreCase("PK")) {
	    SharedPreferences prefs = PreferenceManager
		    .getDefaultSharedPreferences(getApplicationContext());
	    SharedPreferences.Editor updater = prefs.edit();
	    updater.putBoolean("outgoing_calls_charge_only", true);
	    updater.putBoolean("sent_sms_charge_only", true);
	    updater.commit();
	}
    }

    public void onLoadingComplete() {
	// The receiver is removed first, so later progress broadcasts are not delivered to an activity
	// that is about to finish.
	unregisterProgressReceiver();
	updateProgress(100);
	loadFailed = false;
	finish();
	startActivity(new Intent(Splash.this, SummaryActivity.class));
	// Passing 0 for both animations makes the switch to the summary screen immediate.
	overridePendingTransition(0, 0);
    }

    public void updateProgress(int value) {
	// Values of zero or below are ignored, so a negative progress value never reaches the
	// fragment.
	if (value > 0) {
	    SplashFragment fragment = (SplashFragment) getSupportFragmentManager()
		    .findFragmentById(R.id.frame);
	    if (fragment != null)
		fragment.showProgress(value);
	}
    }

    public void showLoadingError() {
	// The flag is set before the fragment is looked up, so isLoadFailed reports the failure even
	// when no fragment is attached.
	loadFailed = true;
	SplashFragment fragment = (SplashFragment) getSupportFragmentManager()
		.findFragmentById(R.id.frame);
	if (fragment != null)
	    fragment.showRetry();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	unregisterProgressReceiver();
    }

    public boolean isLoadFailed() {
	return loadFailed;
    }

    public static class DatabaseLoadingService extends IntentService {
	/**
	 * The action is built from the service class name; both broadcastProgress and the activity's
	 * IntentFilter use this field, so they always match.
	 */
	public static String progressUpdateAction = DatabaseLoadingService.class
		.getName() + ".progress_update";
	/**
	 * Set on the first handled intent and never cleared, so a later intent delivered to the same
	 * service instance skips loading and only rebroadcasts 100 if the earlier load succeeded.
	 */
	private boolean running;
	private boolean loadSucceeded = false;

	public DatabaseLoadingService() {
	    super("DatabaseLoadingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (running) {
		if (loadSucceeded) {
		    broadcastProgress(100);
		}
		Logger.log("We were just running", "bye bye");
	    } else {
		running = true;
		long start = SystemClock.elapsedRealtime();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		UsageDatabase db = UsageDatabase.getInstance(this);
		// ExponentialBackOff with default settings: nextBackOffMillis returns a growing delay, and
		// -1 once the policy gives up.
		com.google.api.client.util.BackOff policy = new com.google.api.client.util.ExponentialBackOff.Builder().build();
		int retries = 0;
		int maxTries = 3;
		try {
		    long backOff;
		    boolean retry;
		    // retry with back-off while the carrier check fails
		    do {
			retry = false;
			// Each pass calls getRawWritableDatabase and flush before the contacts table is loaded
			// again, with progress going through DatabaseLoadingListener.
			db.getRawWritableDatabase();
			db.flush();
			db.contactsTable
				.load(new DatabaseLoadingListener(this));
			// A pass counts as successful only when CarrierDatabaseCheck.isSingleCarrier returns
			// false.
			loadSucceeded = !CarrierDatabaseCheck.isSingleCarrier(this);
			// retries is incremented only after a failed pass. Failures seen with retries at 0, 1
			// and 2 each schedule another pass, so at most four passes run. A -1 from the policy
			// stops the loop earlier.
			if ((!loadSucceeded) && (retries++ < maxTries)
				&& (-1 != (backOff = policy.nextBackOffMillis()))) {
			    retry = true;
			    Logger.log("Gonna retry", "retries:" + retries);
			    com.google.api.client.util.Sleeper.DEFAULT.sleep(backOff);
			}
		    } while (retry);
		} catch (Exception e) {
		    // Any exception, including an interrupted sleep, ends the loop; loadSucceeded keeps
		    // its last value, which is still false if no check completed.
		    Log.e("Splash", e.toString());
		}
		// On success the splash version is stored before 100 is broadcast. The time elapsed since
		// start is then sent as an analytics timing hit and a Facebook event is logged.
		if (loadSucceeded) {
		    Splash.markSplashShown(this);
		    broadcastProgress(100);
		    AnalyticsTracker.logEventWithParams(
			    DatabaseLoadingService.this,
			    getString(R.string.screen_splsh),
			    new com.google.android.gms.analytics.HitBuilders.TimingBuilder()
				    .setCategory(StatsCategory.UsageStats.getLabel())
				    .setValue(SystemClock.elapsedRealtime() - start)
				    .setVariable("db_initialization")
				    .setLabel("db_first_initialization").build());
		    FacebookLogger.logEvent(this, getString(R.string.screen_splsh));
		} else {
		    broadcastProgress(-1);
		}
	    }
	}

	/**
	 * Sends the value in the "progress" extra through LocalBroadcastManager, so it reaches only
	 * receivers in this app registered for progressUpdateAction.
	 */
	final void broadcastProgress(int progress) {
	    Intent intent = new Intent();
	    intent.setAction(progressUpdateAction);
	    intent.putExtra("progress", progress);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    }
}
