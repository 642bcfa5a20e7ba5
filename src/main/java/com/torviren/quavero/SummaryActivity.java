/*
 * Main screen that hosts SummaryFragment and a navigation drawer. onCreate first redirects to the
 * welcome screen or the splash screen when preferences say one is due, finishing itself without
 * building any UI. Otherwise it starts services, builds the drawer and runs the launch-time
 * prompts and alarm checks. Drawer positions map to actions in onDrawerItemSelected, and that
 * numbering depends on the two header rows inserted in buildDrawerItems. When the activity is
 * finishing, onDestroy clears cached cursors and stops or starts subscription services, and the
 * static isActive flag follows this lifetime.
 */
package com.torviren.quavero;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;

import com.torviren.quavero.database.ObservingService;
import com.torviren.quavero.summary.SummaryFragment;
import com.torviren.quavero.survey.SurveyLauncher;
import com.torviren.quavero.tariff.BillsFeatureSpectator;
import com.torviren.quavero.tariff.MobileDataHandler;
import com.torviren.quavero.tariff.MonthlyBillsMonitor;
import com.torviren.quavero.tariff.WeeklyBillsMonitor;
import com.torviren.quavero.tariff.subscription.ConfirmationHandlingService;
import com.torviren.quavero.tariff.subscription.NotificationService;
import com.torviren.quavero.tariff.subscription.OfferApprovalDialog;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;
import com.torviren.quavero.util.CursorCache;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.TelephonyUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SummaryActivity extends BaseActivity {
    /**
     * Becomes true near the end of a full onCreate and false when cleanUpServices runs on
     * finishing; it is public and static, so it can be read without an instance.
     */
    public static boolean isActive = false;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The delayed intro task and its handler are kept in fields so onDestroy can cancel the task
     * if it has not run yet.
     */
    private Runnable delayedTask;
    private Handler handler;
    boolean billsOnInCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Window features have to be requested before content is set, which happens later in onCreate.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	super.onCreate(savedInstanceState);

	// Initialize crashlytics to log crashes and errors
	Fabric.with(this, new Crashlytics());

	// The default is true: until the welcome flow stores false under this key, every launch
	// finishes here and opens the welcome screen instead.
	if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
		"com.torviren.quavero.Splash.KEY_SHOW_WELCOME", true)) {
	    finish();
	    IntentLauncher.openWelcome(this);
	    overridePendingTransition(0, 0);
	} else {

	    MobileDataHandler.safeSetInstallTime(getApplicationContext(),
		    Calendar.getInstance().getTimeInMillis());

	    // When the stored splash version is older than the current one, the splash opens instead;
	    // Splash starts this activity again once loading completes.
	    if (Splash.shouldShowSplash(this)) {
		finish();
		startActivity(new Intent(SummaryActivity.this, Splash.class));
		overridePendingTransition(0, 0);
	    } else {
		// Check for the intro screen
		billsOnInCountry = BillsFeatureSpectator
			.isBillsOnInCountry(TelephonyUtils
				.getSimOrNetworkCountry(this));
		// The intro opens five seconds later, and only when IntroActivity says it is due and bills
		// are on for the SIM or network country.
		if (IntroActivity.shouldShowIntro(this) && billsOnInCountry) {
		    handler = new Handler();
		    delayedTask = new SummaryStartupTask(this);
		    handler.postDelayed(delayedTask, 5000L);
		}
		ObservingService.start(SummaryActivity.this);
		// Content is set only on this branch, so the redirect branches above leave the activity
		// without a layout or drawer.
		setContentView(R.layout.activity_summary);
		SettingsActivity.initDefaults(this);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (RecyclerView) findViewById(R.id.list_slidermenu);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		setUpDrawer();

		isActive = true;
		SubscriptionUtils.loadSubscribedOfferDetails(this);
		OfferApprovalDialog.appLaunched(this);

		// Skipped on recreation, because the fragment manager restores SummaryFragment itself.
		if (savedInstanceState == null) {
		    getSupportFragmentManager().beginTransaction()
			    .replace(R.id.frame, new SummaryFragment())
			    .commit();
		}
		// Prepare drawer icon
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AppRater.showRatingIfDue(this);

		AppSharePrompt.checkAndShowShareDialog(this);

		SurveyLauncher.maybeShowSurvey(this);

		if (MonthlyBillsMonitor.shouldSetAlarm(this)) {
		    MonthlyBillsMonitor.setAlarm(this, false);
		}

		if (WeeklyBillsMonitor.shouldSetAlarm(this)) {
		    WeeklyBillsMonitor.setAlarm(this);
		}

		if (FilterDialogFragment.isFirstRun(this))
		    FilterDialogFragment.saveDefaultCarriers(this);

		startService(new Intent(this, ConfirmationHandlingService.class));
	    }
	}
    }

    @Override
    public void onLowMemory() {
	super.onLowMemory();
	// Cached cursors are trimmed when the system reports low memory.
	CursorCache.trimCache();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Cancels the pending intro task so it cannot run after the activity is gone.
	if (handler != null) {
	    handler.removeCallbacks(delayedTask);
	    handler = null;
	}

	// isFinishing separates a real exit from a configuration change, so cursors and services
	// survive a rotation.
	if (isFinishing()) {
	    CursorCache.clearCursors();
	    cleanUpServices();
	}
    }

    /*
     * Services managed once app is destroyed
     */
    private void cleanUpServices() {
	// The activity is marked inactive and the confirmation service started in onCreate is stopped.
	// The notification service is started only while an approval is still pending, and the
	// subscription list is then cleared.
	isActive = false;
	stopService(new Intent(this, ConfirmationHandlingService.class));
	if (SubscriptionUtils.isApprovalPending(this))
	    startService(new Intent(this, NotificationService.class));
	SubscriptionUtils.clearList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Pass the event to ActionBarDrawerToggle, if it returns true, then
	// it has handled the app icon touch event
	if (drawerToggle.onOptionsItemSelected(item)) {
	    return true;
	}

	return super.onOptionsItemSelected(item);
    }

    private void setUpDrawer() {
	// onPostCreate, onConfigurationChanged and onOptionsItemSelected all use this toggle, which
	// ties the drawer to the toolbar.
	drawerToggle = new SummaryDrawerToggle(this, this, drawerLayout,
		getActionBarToolbar(), R.string.navigation_drawer_open,
		R.string.navigation_drawer_close);
	drawerLayout.setDrawerListener(drawerToggle);

	drawerList.setHasFixedSize(true);

	drawerList.setLayoutManager(new LinearLayoutManager(this));
	DrawerMenuAdapter adapter = new DrawerMenuAdapter(this,
		buildDrawerItems(getApplicationContext()));
	adapter.setItemClickListener(new DrawerItemClickListener(this));

	drawerList.setAdapter(adapter);
    }

    private List<DrawerMenuItem> buildDrawerItems(Context context) {
	TypedArray iconResIds = context.getResources().obtainTypedArray(
		R.array.drawerIconResIds);
	String[] titles = context.getResources().getStringArray(
		R.array.drawerItemTitles);

	List<DrawerMenuItem> drawerItems = new ArrayList<DrawerMenuItem>();

	// One item is built per entry of the icon array, and titles is read at the same index, so it
	// needs at least as many entries.
	int itemCount = iconResIds.length();
	for (int i = 0; i < itemCount; i++) {
	    drawerItems.add(new DrawerMenuItem(titles[i], iconResIds
		    .getResourceId(i, 0)));
	}
	// A TypedArray has to be recycled once its values have been read.
	iconResIds.recycle();

	// add headers
	drawerItems.add(3, new DrawerMenuItem("", 0));
	// Blank items act as headers at positions 3 and 6. The second insert happens after the first
	// has shifted later items, so eight configured items give ten entries with the originals at
	// 0–2, 4–5 and 7–9. Those are exactly the cases handled in onDrawerItemSelected.
	drawerItems.add(6, new DrawerMenuItem("", 0));
	return drawerItems;
    }

    /**
     * Positions include the header rows, so 3, 6 and anything unknown fall through to default and
     * do nothing.
     */
    void onDrawerItemSelected(int position) {
	switch (position) {
	case 0:
	    drawerLayout.closeDrawer(drawerList);
	    IntentLauncher.openPlansComparison(this, false);
	    break;

	case 1:
	    drawerLayout.closeDrawer(drawerList);
	    // open search offers activity
	    IntentLauncher.openSearchOffers(this);
	    break;
	case 2:
	    drawerLayout.closeDrawer(drawerList);
	    // open subscribed offers activity
	    IntentLauncher.openSubscribedOffers(this);
	    break;

	case 4:
	    // opens frame for introduction of the application
	    drawerLayout.closeDrawer(drawerList);
	    IntentLauncher.openIntroFrame(this);
	    break;
	case 5:
	    // open backup restore activity
	    drawerLayout.closeDrawer(drawerList);
	    IntentLauncher.openBackupRestore(this);
	    break;

	case 7:
	    drawerLayout.closeDrawer(drawerList);
	    IntentLauncher.launchSettings(this);
	    break;
	case 8:
	    // The screenshot is taken before the drawer is closed, and the resulting Uri is opened 300
	    // ms later through OpenUriRunnable posted on the drawer layout.
	    Uri screenshot = captureScreenshot();
	    drawerLayout.closeDrawer(drawerList);
	    drawerLayout.postDelayed(new OpenUriRunnable(this, screenshot),
		    300);
	    break;
	case 9:
	    drawerLayout.closeDrawer(drawerList);
	    IntentLauncher.openAbout(this);
	    break;
	default:
	    break;
	}
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
	// Sync the toggle state after onRestoreInstanceState has occurred
	drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	drawerToggle.onConfigurationChanged(newConfig);
    }

    public Uri captureScreenshot() {
	FrameLayout mainFrame = (FrameLayout) findViewById(R.id.frame);
	// The drawing cache supplies the frame's pixels as a bitmap; when getDrawingCache returns
	// null, nothing is written.
	mainFrame.setDrawingCacheEnabled(true);
	File dest = FormatUtils.getFileInFilesDir(getApplicationContext(),
		"screenshot.jpg");
	Bitmap screenshot = mainFrame.getDrawingCache();
	if (screenshot != null) {
	    FileOutputStream stream = null;
	    try {
		stream = new FileOutputStream(dest);
		// The bitmap is written as JPEG at quality 100 to screenshot.jpg, and the non-appending
		// stream replaces any earlier capture.
		screenshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		stream.flush();
	    } catch (FileNotFoundException e) {
		Log.e("CaptureScreen", e.getMessage(), e);
	    } catch (IOException e) {
		Log.e("CaptureScreen", e.getMessage(), e);
	    } finally {
		if (stream != null) {
		    try {
			stream.close();
		    } catch (IOException e) {
			Log.e("CaptureScreen", e.getMessage(), e);
		    }
		}
	    }
	}
	// The Uri is returned even when no bitmap was available or writing failed, so it may point at
	// an earlier capture or a missing file.
	return Uri.fromFile(dest);
    }
}
