/*
 * Shows call, SMS and mobile data usage for a period picked in an action-bar spinner. When bills
 * are on for the SIM or network country, it also shows a suggested plan card and a selected plan
 * card. Picking a period calls startLoader, which starts a loader whose id is a hash of the range.
 * onCreateLoader builds three queries, and onCursorsLoaded drops results from any other loader id
 * before binding cursors 0, 1 and 2 to the calls, SMS and data rows. Receivers and preference
 * listeners are registered in lifecycle callbacks and removed in their paired callbacks.
 * billsEnabled is set in onCreate and steers the layout and most plan-card branches.
 */
package com.torviren.quavero.summary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.animation.IntTextViewAnimationController;
import com.torviren.quavero.database.TariffsTable;
import com.torviren.quavero.phone.PhoneAdapter;
import com.torviren.quavero.queries.CallDurationQuery;
import com.torviren.quavero.queries.MobileBytesQuery;
import com.torviren.quavero.queries.SmsCountQuery;
import com.torviren.quavero.tariff.BillsFeatureSpectator;
import com.torviren.quavero.tariff.MobileDataHandler;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.ui.PlansComparisonAdapter;
import com.torviren.quavero.util.Constants;
import com.torviren.quavero.util.CarrierResources;
import com.torviren.quavero.util.DateUtils2;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.StackBlur;
import com.torviren.quavero.util.SyncInterval;
import com.torviren.quavero.util.TelephonyUtils;
import com.torviren.quavero.util.UpdateCheckTask;
import com.torviren.quavero.util.ViewCapture;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.HidableSpinner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;

public class SummaryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor[]>, AdapterView.OnItemSelectedListener {

  private static final String TAG = "SummaryFragment";
  HidableSpinner actionBarSpinner;
  private View spinnerRootLayout;
  /**
   * Per-row range spinners in fixed order: 0 calls, 1 SMS, 2 data. They are filled in
   * onCreateView, and the enable, disable and refresh loops expect all three to be set.
   */
  private HidableSpinner[] optionSpinners = new HidableSpinner[3];

  private IntTextViewAnimationController callsUsageAnimator;
  private IntTextViewAnimationController smsUsageAnimator;
  private IntTextViewAnimationController dataUsageAnimator;

  PhoneAdapter actionBarAdapter;
  Handler handler = new Handler();

  /**
   * Id of the most recent loader from startLoader; onCursorsLoaded ignores cursors delivered by
   * any other id.
   */
  private int currentLoaderId;
  /**
   * True between onStart and onStop.
   */
  boolean started;

  private SharedPreferences.OnSharedPreferenceChangeListener dataPrefsListener;
  private SharedPreferences.OnSharedPreferenceChangeListener tariffPrefsListener;
  private SharedPreferences.OnSharedPreferenceChangeListener appPrefsListener;
  private BroadcastReceiver prefsReceiver;
  private UpdateCheckTask appRaterTask;
  /**
   * Set once in onCreate from the SIM or network country; it picks the dashboard layout and
   * whether the tariff preference listener is registered and unregistered.
   */
  boolean billsEnabled;

  private View.OnClickListener cardClickListener = new PlanCardClickListener(this);
  final View.OnClickListener cardOpenClickListener = new CardClickListener(this);

  /**
   * planModelsListener feeds the suggested card and billSubscriptionListener the selected card;
   * shouldBlurCard reads their isReady state, and reloadModels resets both.
   */
  ModelLoadingListener planModelsListener = new FragmentPlanLoadCallback(this);
  ModelLoadingListener billSubscriptionListener = new SummaryLoadListener(this);
  final OnOptionSelectedListener optionChangeListener = new ValueCallbackListener(this);
  final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
  /**
   * Posted by scheduleAutoRefresh; cancelAutoRefresh clears it along with everything else queued
   * on handler.
   */
  final Runnable autoRefreshRunnable = new AsyncStarterRunnable(this);
  SortedSet<String> packageNames;
  SortedSet<String> carrierNames;
  int modelCount;
  List<PlansComparisonAdapter.Model> plans = new ArrayList<PlansComparisonAdapter.Model>();
  List<PlansComparisonAdapter.Model> models = new ArrayList<PlansComparisonAdapter.Model>();
  int totalPlansCount;
  ProgressBar suggestedProgressBar;
  ProgressBar selectedProgressBar;

  View usageStatsView;
  View suggestedPlanView;
  View selectedPlanView;
  boolean hasEntries;
  private final String periodUnit = "hour";
  boolean hasData;
  int loadedCount;
  int loadedPlansCount;

  /**
   * The listeners and the restore receiver are built here, so they already exist when onCreate and
   * onActivityCreated register them.
   */
  public SummaryFragment() {
    dataPrefsListener = new PreferenceChangeListener(this);
    tariffPrefsListener = new PlanChangeListener(this);
    appPrefsListener = new SettingsChangeListener(this);
    prefsReceiver = new ReloadReceiver(this);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_dash_board));
    billsEnabled = BillsFeatureSpectator.isBillsOnInCountry(
        TelephonyUtils.getSimOrNetworkCountry(getActivity()));
    // A finished restore reloads the usage; unregistered in onDestroy.
    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(prefsReceiver, new IntentFilter("back-restore-event"));
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    // The bills layout adds the usage stats and plan card views that the billsEnabled branch below
    // looks up.
    ViewGroup layout;
    if (billsEnabled) {
      layout = (ViewGroup) inflater.inflate(R.layout.dashboard_specialized, null);
    } else {
      layout = (ViewGroup) inflater.inflate(R.layout.dashboard_simple, null);
    }

    Toolbar actionBarToolbar = ((BaseActivity) getActivity()).getActionBarToolbar();
    // The spinner is added to the activity's shared toolbar, not to this fragment's layout, so
    // onDestroyView must remove it; otherwise every view recreation would stack another spinner.
    spinnerRootLayout = LayoutInflater.from(getActivity())
        .inflate(R.layout.actionbar_spinner_dashboard, actionBarToolbar, false);
    actionBarToolbar.addView(spinnerRootLayout,
        new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT));
    actionBarSpinner = (HidableSpinner) spinnerRootLayout.findViewById(R.id.actionbar_spinner);
    setHasOptionsMenu(true);

    actionBarAdapter = new PhoneAdapter(getActivity());
    actionBarSpinner.setAdapter(actionBarAdapter);
    // The stored interval becomes the current one here; onResume later selects
    // SyncInterval.getInterval() in the spinner.
    int interval = SyncInterval.getIntervalPref(getActivity());
    SyncInterval.setInterval(interval);
    actionBarSpinner.setOnItemSelectedListener(this);

    View callsRow = layout.findViewById(R.id.callsRow);
    callsRow.findViewById(R.id.card_call).setOnClickListener(cardOpenClickListener);
    HidableSpinner callSpinner = (HidableSpinner) callsRow.findViewById(R.id.optionSpinner);
    // The array slot has to match the row, since the enable, disable and refresh loops read
    // spinner 0's adapter count as the state of all three.
    optionSpinners[0] = callSpinner;
    callSpinner.setAdapter(new RangeSpinnerAdapter(getActivity(), "calls", optionChangeListener));

    View smsRow = layout.findViewById(R.id.smsRow);
    smsRow.findViewById(R.id.card_sms).setOnClickListener(cardOpenClickListener);
    HidableSpinner smsSpinner = (HidableSpinner) smsRow.findViewById(R.id.optionSpinner);
    optionSpinners[1] = smsSpinner;
    smsSpinner.setAdapter(new RangeSpinnerAdapter(getActivity(), "sms", optionChangeListener));

    View dataRow = layout.findViewById(R.id.dataRow);
    dataRow.findViewById(R.id.card_data).setOnClickListener(cardOpenClickListener);
    HidableSpinner dataSpinner = (HidableSpinner) dataRow.findViewById(R.id.optionSpinner);
    optionSpinners[2] = dataSpinner;
    dataSpinner.setAdapter(new RangeSpinnerAdapter(getActivity(), "data", optionChangeListener));

    // These controllers animate the counters; bindCallUsage, bindSmsUsage and bindDataUsage call
    // animateTo with the new values.
    callsUsageAnimator = new IntTextViewAnimationController((TextView) layout.findViewById(R.id.callsUsage));
    smsUsageAnimator = new IntTextViewAnimationController((TextView) layout.findViewById(R.id.smsUsage));
    dataUsageAnimator = new IntTextViewAnimationController((TextView) layout.findViewById(R.id.dataUsage));

    loadFreeMinutes();
    loadFreeSms();
    loadFreeData();

    if (billsEnabled) {

      usageStatsView = layout.findViewById(R.id.usage_stats);
      suggestedPlanView = layout.findViewById(R.id.suggested_plan);
      selectedPlanView = layout.findViewById(R.id.selected_plan);
      String country = TelephonyUtils.getSimOrNetworkCountry(layout.getContext());
      View[] planCards = {suggestedPlanView, selectedPlanView};
      // Each plan card starts with a random dashboard icon for the country; bindPlanCard later
      // replaces it with the carrier icon, or clears it.
      for (View card : planCards) {
        ImageView planIcon = (ImageView) card.findViewById(R.id.pack_icon);
        int randomIcon = CarrierResources.getRandomDashboardIcon(country);
        planIcon.setImageResource(randomIcon);
      }
      suggestedProgressBar = (ProgressBar) suggestedPlanView.findViewById(R.id.progress_bar);
      selectedProgressBar = (ProgressBar) selectedPlanView.findViewById(R.id.progress_bar);
      suggestedPlanView.findViewById(R.id.overflow)
          .setOnClickListener(new FilterButtonListener(this));
      // Cards have zero width until laid out, and applyBlur and shouldBlurCard do nothing at width
      // 0, so post-layout work is handed to HeaderLayoutListener.
      waitForLayout(suggestedPlanView);
      waitForLayout(selectedPlanView);
      waitForLayout(usageStatsView);
      waitForLayout(layout);
      // On screens up to DENSITY_HIGH (240 dpi) the three usage counters are set to 25sp; this
      // only happens in the bills layout.
      int densityDpi = getResources().getDisplayMetrics().densityDpi;
      if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
        TextView callsUsage = (TextView) layout.findViewById(R.id.callsUsage);
        callsUsage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f);
        TextView smsUsage = (TextView) layout.findViewById(R.id.smsUsage);
        smsUsage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f);
        TextView dataUsage = (TextView) layout.findViewById(R.id.dataUsage);
        dataUsage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f);
      }
    }
    SharedPreferences appRaterPrefs = this.getContext()
        .getSharedPreferences("com.torviren.quavero.PREF_APP_RATER", Context.MODE_PRIVATE);
    // A missing count reads as 0, and 0 % 5 == 0, so the first run starts the task; for example
    // counts 0, 5 and 10 start it, while 1 to 4 do not.
    long appLaunchCount = appRaterPrefs.getLong("com.torviren.quavero.KEY_lAUNCH_COUNT", 0);
    // Runs the task on every fifth launch only
    if (appLaunchCount % 5 == 0) {
      appRaterTask = new UpdateCheckTask(getActivity());
      appRaterTask.execute();
    }
    return layout;
  }

  /**
   * Registers a HeaderLayoutListener for the view with the view-tree observer; the listener gets
   * both this fragment and the card.
   */
  private void waitForLayout(final View cardView) {
    cardView.getViewTreeObserver()
        .addOnGlobalLayoutListener(new HeaderLayoutListener(this, cardView));
  }

  /**
   * Does nothing for a card that has not been laid out or already shows its blur overlay.
   * Otherwise it lightens the content background, builds the blurred snapshot, shows the progress
   * container and cross-fades the overlay in over the main container.
   */
  void applyBlur(View cardView) {
    if (cardView.getWidth() == 0) return;
    final boolean isBlurViewVisible = isChildVisible(cardView, R.id.blurr);
    if (!isBlurViewVisible) {
      cardView.findViewById(R.id.card_content_area).setBackgroundResource(android.R.color.background_light);
      setBlurBackground(cardView);
      cardView.findViewById(R.id.progress_bar_container).setVisibility(View.VISIBLE);
      ViewUtils.crossFade(cardView, R.id.blurr, R.id.main_container);
    }
  }

  /**
   * Reverses applyBlur's cross-fade so the main container shows again; onCursorsLoaded and
   * bindPlanCard both end this way.
   */
  private void removeBlur(View cardView) {
    ViewUtils.crossFade(cardView, R.id.main_container, R.id.blurr);
  }

  // Captures the card content and uses a blurred copy of it as the overlay background
  private void setBlurBackground(View cardView) {
    final View blurView = cardView.findViewById(R.id.blurr);
    // The snapshot is taken from the main container while it is still showing, before the
    // cross-fade, so the blur is made from the real content.
    Bitmap backgroundBitmap =
        ViewCapture.captureView(cardView.findViewById(R.id.main_container), cardView.getWidth(),
            cardView.getHeight(), 2);
    final Bitmap result = StackBlur.blurBitmap(backgroundBitmap, 8, true);
    blurView.setBackgroundDrawable(new BitmapDrawable(getResources(), result));
  }


  /**
   * A null or empty message keeps the text already in the view, but the message container is still
   * shown and the progress container hidden.
   */
  public void showMessage(View cardView, String message) {
    View progressContainer = cardView.findViewById(R.id.progress_bar_container);
    View messageContainer = cardView.findViewById(R.id.selection_msg);
    if (!TextUtils.isEmpty(message)) {
      ((TextView) messageContainer).setText(message);
    }
    messageContainer.setVisibility(View.VISIBLE);
    progressContainer.setVisibility(View.GONE);
  }

  /**
   * The suggested card qualifies only while planModelsListener is not ready, and the selected card
   * only while billSubscriptionListener is not ready; other cards have no readiness condition.
   * Every card must also have a nonzero width and a blur overlay that is not visible. For example,
   * the suggested card with a ready listener returns false.
   */
  private boolean shouldBlurCard(View cardView) {
    final View blurView = cardView.findViewById(R.id.blurr);
    return (suggestedPlanView != cardView || !planModelsListener.isReady())
        && (selectedPlanView != cardView || !billSubscriptionListener.isReady())
        && cardView.getWidth() != 0 && !isViewVisible(blurView);
  }

  private boolean isViewVisible(View view) {
    return view.getVisibility() == View.VISIBLE;
  }

  private boolean isChildVisible(View cardView, int viewToCheck) {
    View childView = cardView.findViewById(viewToCheck);
    return isViewVisible(childView);
  }

  private void switchVisibility(View cardView, int toShow, int toHide) {
    cardView.findViewById(toShow).setVisibility(View.VISIBLE);
    cardView.findViewById(toHide).setVisibility(View.GONE);
  }

  /**
   * The two plan cards take clicks on a coloured inner view, and any other card on itself; both
   * the click view and the card get cardClickListener.
   */
  final void setupCard(View card) {
    View clickView = null;
    if (card == suggestedPlanView) {
      clickView = card.findViewById(R.id.clickable_red_card);
    } else if (card == selectedPlanView) {
      clickView = card.findViewById(R.id.clickable_green_card);
    } else {
      clickView = card;
    }
    clickView.setOnClickListener(cardClickListener);
    card.setOnClickListener(cardClickListener);
    if (shouldBlurCard(card)) {
      card.findViewById(R.id.card_content_area).setBackgroundResource(android.R.color.background_light);
      setBlurBackground(card);
      switchVisibility(card, R.id.progress_bar_container, R.id.selection_msg);
      ViewUtils.crossFade(card, R.id.blurr, R.id.main_container);
    } else if (!isChildVisible(card, R.id.progress_bar_container)) {
      switchVisibility(card, R.id.progress_bar_container, R.id.selection_msg);
    }
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Log.d(TAG, "OnViewCreated");
    // Repeated here because setCallsAllowance and its siblings only write when getView() returns
    // the attached view.
    loadFreeMinutes();
    loadFreeSms();
    loadFreeData();
    // loadedCount and loadedPlansCount go back to zero each time a view is created.
    if (billsEnabled) refreshOptions();
    loadedCount = 0;
    loadedPlansCount = 0;
  }

  /**
   * Detaches the toolbar spinner added in onCreateView before the view goes; nulling the field
   * makes a second call a no-op.
   */
  @Override public void onDestroyView() {
    if (spinnerRootLayout != null) {
      ViewGroup spinnerParent = (ViewGroup) spinnerRootLayout.getParent();
      if (spinnerParent != null) spinnerParent.removeView(spinnerRootLayout);
      spinnerRootLayout = null;
    }
    super.onDestroyView();
  }

  @Override public void onStart() {
    super.onStart();
    started = true;
  }

  void openPlanDetails(final String packName, int mode) {
    // Mode 1 (edit) opens the options dialog and mode 0 (info) opens the info screen; other modes
    // open nothing.
    if (mode == 1) {
      OverviewOptionsDialogFragment.showDialog(getActivity(), packName);
    } else if (mode == 0) {
      IntentLauncher.openSummaryFrame(getActivity());
    }
    // Null entries are skipped, so this can run before onCreateView has filled the array.
    for (HidableSpinner spinner : optionSpinners) {
      if (spinner != null) spinner.onDetachedFromWindow();
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Registered on each resume and unregistered in onPause, so connectivity broadcasts only
    // arrive while resumed.
    getActivity().registerReceiver(connectivityReceiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    // If this changes the selection, onItemSelected runs and starts the loader for that range.
    actionBarSpinner.setSelection(SyncInterval.getInterval());

    // Runs on every resume with false as the last argument, whatever billsEnabled is.
    TariffData.loadSubscribedBillModelSafely(getActivity(), billSubscriptionListener, false);
  }

  @Override public void onPause() {
    Log.d(TAG, "Pause");
    // Pending auto-refreshes are dropped so none runs while the fragment is paused.
    getActivity().unregisterReceiver(connectivityReceiver);
    cancelAutoRefresh();
    super.onPause();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Pairs with the restore-broadcast registration in onCreate; the app-rater task exists only if
    // onCreateView started it.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(prefsReceiver);
    if (appRaterTask != null) appRaterTask.cancel(true);
  }

  @Override public void onStop() {
    super.onStop();
    started = false;
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Becoming visible may schedule a refresh, and becoming hidden cancels any pending one.
    if (isVisibleToUser) {
      scheduleAutoRefresh(isVisibleToUser);
    } else {
      cancelAutoRefresh();
    }
  }

  // Schedules a delayed refresh only while connected over mobile data
  void scheduleAutoRefresh(boolean isVisibleToUser) {
    if (isVisibleToUser) {
      ConnectivityManager cm =
          (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Type 0 is ConnectivityManager.TYPE_MOBILE, so Wi-Fi and other networks schedule nothing.
        boolean isConnected =
            activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == 0;
        if (isConnected) {
          // Clearing the queue first keeps at most one refresh pending, due
          // Constants.cacheDuration milliseconds later.
          handler.removeCallbacksAndMessages(null);
          handler.postDelayed(autoRefreshRunnable, Constants.cacheDuration);
        }
      }
    }
  }

  private void cancelAutoRefresh() {
    // Removes every callback and message on handler, not only autoRefreshRunnable.
    handler.removeCallbacksAndMessages(null);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_summary, menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.action_settings:
        IntentLauncher.launchSettings(getActivity());
        break;
      case R.id.action_bills:
        IntentLauncher.openPlansComparison(getActivity(), false);
        break;
    }
    // Both handled items still return the superclass result rather than true.
    return super.onOptionsItemSelected(item);
  }

  private void loadFreeMinutes() {
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
    int freeMins = preference.getInt("free_minutes", 0);
    setCallsAllowance(freeMins);
  }

  /**
   * A zero allowance hides the calls label with GONE, while the SMS and data labels use INVISIBLE
   * and keep their space.
   */
  void setCallsAllowance(int freeMins) {
    View root = getView();
    if (root != null) {
      TextView textView = (TextView) root.findViewById(R.id.callsOutOf);
      // The stored value goes through TariffsTable.fromHundredths and is truncated to int for
      // display.
      textView.setText(getString(R.string.outOf, (int) TariffsTable.fromHundredths(freeMins)));
      int visibility = freeMins == 0 ? View.GONE : View.VISIBLE;
      textView.setVisibility(visibility);
    }
  }

  /**
   * Without bills, this returns early when the view is gone or when the calls spinner adapter
   * already has 2 entries. It then shows each "out of" label whose stored allowance is positive.
   */
  private void enableOptions() {
    View root = getView();
    final HidableSpinner[] spinners = this.optionSpinners;
    int spinnerAdapterSize = spinners[0].getAdapter().getCount();
    if ((root == null || spinnerAdapterSize == 2) && !billsEnabled) return;
    final int callsAllowance =
        PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("free_minutes", 0);
    final int smsAllowance =
        PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("free_sms", 0);
    final int dataAllowance =
        PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("free_data", 0);

    if (callsAllowance > 0) {
      root.findViewById(R.id.callsOutOf).setVisibility(View.VISIBLE);
    }
    if (smsAllowance > 0) {
      root.findViewById(R.id.smsOutOf).setVisibility(View.VISIBLE);
    }
    if (dataAllowance > 0) {
      root.findViewById(R.id.dataOutOf).setVisibility(View.VISIBLE);
    }

    // Disabled spinners, and every spinner when bills are on, are re-enabled. Enabled spinners
    // without bills get their edit option back instead.
    for (HidableSpinner spinner : spinners) {
      if (!spinner.isEnabled() || billsEnabled) {
        spinner.setEnabled(true);
      } else {
        ((RangeSpinnerAdapter) spinner.getAdapter()).addEditOption();
      }
    }
  }

  /**
   * Mirrors enableOptions: without bills it returns early when the view is gone or the calls
   * adapter has 1 entry. Otherwise all three labels become INVISIBLE, keeping their space.
   */
  private void disableOptions() {
    View root = getView();
    final HidableSpinner[] spinners = this.optionSpinners;
    int spinnerAdapterSize = spinners[0].getAdapter().getCount();
    if ((root == null || spinnerAdapterSize == 1) && !billsEnabled) return;
    root.findViewById(R.id.callsOutOf).setVisibility(View.INVISIBLE);
    root.findViewById(R.id.smsOutOf).setVisibility(View.INVISIBLE);
    root.findViewById(R.id.dataOutOf).setVisibility(View.INVISIBLE);
    for (HidableSpinner spinner : spinners) {
      // Without bills the spinners lose their edit option; with bills they are disabled.
      if (!billsEnabled) {
        ((RangeSpinnerAdapter) spinner.getAdapter()).removeEditOption();
      } else {
        spinner.setEnabled(false);
      }
    }
  }

  /**
   * Adds the edit option to all three spinner adapters; onViewCreated calls this only when bills
   * are on.
   */
  private void refreshOptions() {
    for (HidableSpinner spinner : optionSpinners) {
      ((RangeSpinnerAdapter) spinner.getAdapter()).addEditOption();
    }
  }

  private void loadFreeSms() {
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
    int freeSms = preference.getInt("free_sms", 0);
    setSmsAllowance(freeSms);
  }

  /**
   * rangePos indexes DataRange.values(), so spinner positions must follow the enum order. The
   * range goes into the bundle and is read back in onCreateLoader.
   */
  void startLoader(int rangePos, LoaderManager.LoaderCallbacks<Cursor[]> loadCallback) {
    FragmentActivity context = getActivity();
    Bundle out = new Bundle();
    DataRange range = DataRange.values()[rangePos];
    range.saveToBundle(out);

    long start = range.getStartMillis(context);
    long end = range.getEndMillis(context);

    // The loader id is derived from the range, so results of older ranges can be ignored
    final int loaderId = MiscUtils.hashOf(start, end, "SummaryFragment");
    currentLoaderId = loaderId;
    LoaderManager manager = getLoaderManager();
    Loader<Cursor[]> loader = manager.getLoader(loaderId);
    // Picking the same period again hashes to the same id; destroying the old loader makes
    // initLoader run the queries fresh instead of handing back the cached result.
    if (loader != null) {
      manager.destroyLoader(loaderId);
    }
    manager.initLoader(loaderId, out, loadCallback);
  }

  void setSmsAllowance(int freeSms) {
    View root = getView();
    if (root != null) {
      TextView textView = (TextView) root.findViewById(R.id.smsOutOf);
      textView.setText(getString(R.string.outOf, (int) TariffsTable.fromHundredths(freeSms)));
      int visibility = freeSms == 0 ? View.INVISIBLE : View.VISIBLE;
      textView.setVisibility(visibility);
    }
  }

  private void loadFreeData() {
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
    int freeMins = preference.getInt("free_data", 0);
    setDataAllowance(freeMins);
  }

  void setDataAllowance(int freeData) {
    View root = getView();
    if (root != null) {
      TextView textView = (TextView) root.findViewById(R.id.dataOutOf);
      // Only the data label gets the " MB" suffix after the truncated allowance.
      textView.setText(getString(R.string.outOf, (int) TariffsTable.fromHundredths(freeData)) + " MB");
      int visibility = freeData == 0 ? View.INVISIBLE : View.VISIBLE;
      textView.setVisibility(visibility);
    }
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    Log.d(TAG, "OnActivityCreated");
    super.onActivityCreated(savedInstanceState);

    // Registered here and unregistered in onDetach; the tariff listener is added and removed under
    // the same billsEnabled condition.
    PreferenceManager.getDefaultSharedPreferences(getActivity())
        .registerOnSharedPreferenceChangeListener(appPrefsListener);

    getActivity().setTitle("Quavero");
    if (billsEnabled) {
      TariffData.getPreferences(getActivity())
          .registerOnSharedPreferenceChangeListener(tariffPrefsListener);
    }
    MobileDataHandler.getPreferences(getActivity())
        .registerOnSharedPreferenceChangeListener(dataPrefsListener);
  }

  /**
   * Does nothing without bills or an activity, and uses the application context for the loads.
   * Both listeners are reset and plan models are loaded for the stored billing_period (default 0).
   * The subscribed bill is only requested when a selected plan name is non-empty.
   */
  final void reloadModels() {
    if (!billsEnabled) return;
    Activity activity = getActivity();
    if (activity == null) return;
    Context context = activity.getApplicationContext();

    planModelsListener.reset();
    billSubscriptionListener.reset();

    String selectedPlan = TariffData.getSelectedPlanName(context);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    int billPeriod = prefs.getInt("billing_period", 0);
    TariffData.loadModelsSafely(context, billPeriod, planModelsListener);
    if (!TextUtils.isEmpty(selectedPlan)) {
      TariffData.loadSubscribedBillModelSafely(context, billSubscriptionListener, false);
    }
  }

  /**
   * Removes the listeners registered in onActivityCreated and the tariff model listeners. A
   * NoSuchElementException from the tariff calls is caught, so detaching finishes anyway.
   */
  @Override public void onDetach() {
    super.onDetach();
    PreferenceManager.getDefaultSharedPreferences(getActivity())
        .unregisterOnSharedPreferenceChangeListener(appPrefsListener);
    MobileDataHandler.getPreferences(getActivity())
        .unregisterOnSharedPreferenceChangeListener(dataPrefsListener);
    if (billsEnabled) {
      try {
        TariffData.getPreferences(getActivity())
            .unregisterOnSharedPreferenceChangeListener(tariffPrefsListener);
        TariffData.removeModelsListener(planModelsListener);
        if (TariffData.getSelectedPlanName(getActivity()) != null) {
          TariffData.removeModelsListener(100,
              TariffData.getSelectedPlanName(getActivity()), billSubscriptionListener);
        }
      } catch (NoSuchElementException e) {
      }
    }
  }

  /**
   * The position is stored as the sync interval. The usage card is blurred, or in the simple
   * layout the activity's progress bar is shown, until onCursorsLoaded undoes it.
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    final int index = position;
    SyncInterval.setInterval(index);
    if (usageStatsView != null) {
      applyBlur(usageStatsView);
    } else {
      ((BaseActivity) getActivity()).setCustomProgressBarVisibility(true);
    }
    startLoader(position, SummaryFragment.this);
    // The option spinners are enabled only for the billing cycle.
    if (DataRange.BILLING_CYCLE_ID == index) {
      enableOptions();
    } else {
      disableOptions();
    }
    AnalyticsTracker.logEventWithCategory(getActivity(), getString(R.string.screen_dash_board),
        StatsCategory.BillingStats.getLabel(), getString(R.string.action_billing_periods_selection));
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  /**
   * The bundle is the one startLoader filled. The range bounds are passed as millisecond strings,
   * and the query order here (calls, SMS, bytes) fixes the cursor indices that onCursorsLoaded
   * reads.
   */
  @Override
  public Loader<Cursor[]> onCreateLoader(int i, Bundle bundle) {
    FragmentActivity context = getActivity();
    DataRange range = DataRange.fromBundle(bundle);
    String start = Long.toString(range.getStartMillis(context));
    String end = Long.toString(range.getEndMillis(context));

    final SqlSelectBuilder callDurationQuery =
        CallDurationQuery.buildDurationSumQuery(context, start, end);
    final SqlSelectBuilder smsCountQuery = SmsCountQuery.buildSmsCountQuery(context, start, end);
    final SqlSelectBuilder totalBytesQuery =
        MobileBytesQuery.buildTrafficQuery(context, start, end);

    return new CursorListLoader(getActivity(), callDurationQuery, smsCountQuery, totalBytesQuery);
  }

  @Override
  public void onLoadFinished(Loader<Cursor[]> cursorLoader, Cursor[] cursors) {
    onCursorsLoaded(cursorLoader, cursors);
  }

  public void onCursorsLoaded(Loader<Cursor[]> cursorLoader, Cursor[] cursors) {
    // If the user switches ranges before the first load ends, the older loader's id no longer
    // matches. Its cursors are dropped and the blur stays until the newer load arrives.
    if (cursorLoader.getId() != currentLoaderId) {
      return;
    }
    bindCallUsage(cursors[0], 0);
    bindSmsUsage(cursors[1], 0);
    bindDataUsage(cursors[2], 0);
    if (usageStatsView != null) {
      removeBlur(usageStatsView);
    } else {
      ((BaseActivity) getActivity()).setCustomProgressBarVisibility(false);
    }
  }

  /**
   * Reads only the first row, then moves the cursor back before the first row. Null columns go
   * through MiscUtils.unboxLong, and an empty cursor leaves every total at 0. The ring shows the
   * received share; for example tx 250 and rx 750 gives 0.75.
   */
  private void bindDataUsage(Cursor result, int type) {
    final View root = getView();
    if (root == null) return;

    long totalBytes = 0L;
    long bytesTx = 0L;
    long bytesRx = 0L;
    if (result.moveToFirst()) {
      ContentValues values = new ContentValues(result.getColumnCount());
      DatabaseUtils.cursorRowToContentValues(result, values);
      result.moveToPosition(-1);

      if (values.size() > 0) {
        bytesTx = MiscUtils.unboxLong(values.getAsLong("mobile_bytes_txs"));
        bytesRx = MiscUtils.unboxLong(values.getAsLong("mobile_bytes_rxs"));
        totalBytes = bytesTx + bytesRx;
      }
    }

    TextView uploadedTextView = (TextView) root.findViewById(R.id.uploaded);
    uploadedTextView.setText(FormatUtils.formatBytes(bytesTx));

    TextView downloadedTextView = (TextView) root.findViewById(R.id.downloaded);
    downloadedTextView.setText(FormatUtils.formatBytes(bytesRx));

    // The formatted value is "<amount> <unit>"
    String dataUsage = FormatUtils.formatBytes(bytesTx + bytesRx);
    String[] dataUsageSplittedValues = dataUsage.split(" ");
    // The amount is parsed as a float and truncated, so "12.7 MB" shows a counter of 12 and the
    // unit "MB".
    dataUsageAnimator.animateTo((int) Float.parseFloat(dataUsageSplittedValues[0]));
    TextView dataUnitTextView = (TextView) root.findViewById(R.id.dataUnit);
    dataUnitTextView.setText(dataUsageSplittedValues[1]);
    final CircularSummaryView summaryViewNet = (CircularSummaryView) root
        .findViewById(R.id.progressNet);
    final ProgressAnimator progressAnimator = new ProgressAnimator(summaryViewNet);
    if (totalBytes == 0) progressAnimator.setProgress(0f);
    else progressAnimator.setProgress(bytesRx / (float) totalBytes);
  }

  /**
   * Each row carries a message type and its "totalSms" count. Inbox and sent rows are summed and
   * other types ignored; an empty cursor skips the loop and leaves both counts at 0.
   */
  private void bindSmsUsage(Cursor result, int type) {
    final View root = getView();
    if (root == null) return;

    int smsCountReceived = 0;
    int smsCountSent = 0;

    result.moveToFirst();
    while (!result.isAfterLast()) {
      final int messageType = result
          .getInt(result.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.TYPE));
      final int messageCount = result.getInt(result.getColumnIndex("totalSms"));
      switch (messageType) {
        case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX: {
          smsCountReceived += messageCount;
          break;
        }
        case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT: {
          smsCountSent += messageCount;
          break;
        }
      }
      result.moveToNext();
    }

    TextView sentSMSTextView = (TextView) root.findViewById(R.id.sent);
    sentSMSTextView.setText(getResources()
        .getQuantityString(R.plurals.messages, smsCountSent, smsCountSent));

    TextView receivedSMSTextView = (TextView) root.findViewById(R.id.received);
    receivedSMSTextView.setText(getResources()
        .getQuantityString(R.plurals.messages, smsCountReceived, smsCountReceived));

    SharedPreferences smsPrefs =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    boolean chargeSentOnly = smsPrefs.getBoolean("sent_sms_charge_only", false);
    // With the sent-only preference, 3 sent and 5 received gives a counter of 3; without it, 8.
    // The ring shows the sent share, 3/8 in that case.
    int billableCount = !chargeSentOnly ? smsCountReceived + smsCountSent : smsCountSent;
    smsUsageAnimator.animateTo(billableCount);

    int totalCount = smsCountSent + smsCountReceived;
    final CircularSummaryView summaryViewSms = (CircularSummaryView) root
        .findViewById(R.id.progressSms);
    final ProgressAnimator progressAnimator = new ProgressAnimator(summaryViewSms);
    if (totalCount == 0) {
      progressAnimator.setProgress(0f);
    } else {
      progressAnimator.setProgress(smsCountSent / (float) totalCount);
    }
  }

  /**
   * Sums "durationSum" per call type; only incoming and outgoing rows count. The cursor is read
   * before the getView() check, so it is walked even when there is no view.
   */
  private void bindCallUsage(Cursor result, int type) {
    int incoming = 0;
    int outgoing = 0;
    result.moveToFirst();
    while (!result.isAfterLast()) {
      final int callType = result
          .getInt(result.getColumnIndexOrThrow(CallLog.Calls.TYPE));
      final int duration =
          result.getInt(result.getColumnIndex("durationSum"));
      switch (callType) {
        case CallLog.Calls.INCOMING_TYPE: {
          incoming += duration;
          break;
        }
        case CallLog.Calls.OUTGOING_TYPE: {
          outgoing += duration;
          break;
        }
      }
      result.moveToNext();
    }
    final View root = getView();
    if (root == null) return;

    String incomingString = DateUtils2.formatDuration(incoming);
    String outgoingString = DateUtils2.formatDuration(outgoing);

    TextView outgoingTextView = (TextView) root.findViewById(R.id.outgoing);
    outgoingTextView.setText(outgoingString);
    TextView incomingTextView = (TextView) root.findViewById(R.id.incoming);
    incomingTextView.setText(incomingString);

    // Shows minutes when at least one full minute was used, seconds otherwise
    int textResId = R.string.seconds;
    SharedPreferences callsPreferences =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    boolean chargeOutgoingOnly = callsPreferences.getBoolean("outgoing_calls_charge_only", false);
    int counterValue;
    // CallLog durations are seconds. For example, outgoing 150 and incoming 30 gives 3 minutes
    // when both count, or 2 minutes outgoing-only. A 45-second total divides to 0 minutes, so it
    // shows as 45 seconds.
    if (chargeOutgoingOnly) {
      int minutes = outgoing / 60;
      if (minutes > 0) {
        textResId = R.string.minutes;
        counterValue = minutes;
      } else {
        counterValue = outgoing;
      }
    } else {
      int minutes = (incoming + outgoing) / 60;
      if (minutes > 0) {
        textResId = R.string.minutes;
        counterValue = minutes;
      } else {
        counterValue = incoming + outgoing;
      }
    }
    TextView unitTextView = (TextView) root.findViewById(R.id.durationUnit);
    unitTextView.setText(textResId);
    callsUsageAnimator.animateTo(counterValue);

    int totalCount = incoming + outgoing;
    final CircularSummaryView summaryViewCalls = (CircularSummaryView) root
        .findViewById(R.id.progressCalls);
    final ProgressAnimator progressAnimator = new ProgressAnimator(summaryViewCalls);
    if (totalCount == 0) {
      progressAnimator.setProgress(0f);
    } else {
      // The ring shows the outgoing share of all counted seconds, 0 when there were none.
      progressAnimator.setProgress(outgoing / (float) totalCount);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor[]> cursorLoader) {

  }

  /**
   * Animates the total bill into the charges view. Only the suggested card gets the billing-basis
   * line and a period-dependent currency suffix; other cards use the per-month label. An icon id
   * of 0 or less clears the image, and the final cross-fade removes the loading blur.
   */
  void bindPlanCard(PlansComparisonAdapter.Model model, View cardView) {
    cardView.postInvalidateDelayed(200L);
    new IntTextViewAnimationController((TextView) cardView.findViewById(R.id.charges))
        .animateTo(model.getTotalBill());
    ImageView packIcon = (ImageView) cardView.findViewById(R.id.pack_icon);
    TextView packNameText = (TextView) cardView.findViewById(R.id.pack_name);
    TextView currencyText = (TextView) cardView.findViewById(R.id.currency);
    final int icon = CarrierResources.getDashboardIcon(model.carrierName);
    TextView billingPeriodText = (TextView) cardView.findViewById(R.id.billing_period);
    if (cardView == suggestedPlanView) {
      billingPeriodText.setText(getBillingBasisText());
      currencyText.setText(String.format(getCurrencySuffix(), model.currency));
    } else {
      currencyText.setText(String.format(getString(R.string.label_currency_text_per_month), model.currency));
    }
    if (icon > 0) {
      packIcon.setImageResource(icon);
    } else {
      packIcon.setImageDrawable(null);
    }
    packNameText.setText(model.titles[0].toUpperCase(Locale.US));
    ViewUtils.crossFade(cardView, R.id.main_container, R.id.blurr);
  }

  // Moves plans that don't match the selected packages or carriers out of the list;
  // if nothing is left, the carrier filter is cleared and all plans are restored
  void filterPlans(List<PlansComparisonAdapter.Model> list) {
    List<PlansComparisonAdapter.Model> filtered = new ArrayList<PlansComparisonAdapter.Model>();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    // Copies of the stored sets are taken, so clearing carriers below does not touch the instance
    // returned by getStringSet; empty sets mean no filter.
    Set<String> packages =
        new HashSet<String>(prefs.getStringSet("selected_packages", new HashSet<String>()));
    Set<String> carriers =
        new HashSet<String>(prefs.getStringSet("selected_carriers", new HashSet<String>()));
    if (!packages.isEmpty() || !carriers.isEmpty()) {
      Iterator<PlansComparisonAdapter.Model> iterator = list.iterator();
      while (iterator.hasNext()) {
        final PlansComparisonAdapter.Model model = iterator.next();
        boolean matchedPackage = packages.isEmpty() || packages.contains(model.packageType);
        boolean matchedCarrier = carriers.isEmpty() || carriers.contains(model.carrierName);
        if (!matchedPackage || !matchedCarrier) {
          filtered.add(model);
          iterator.remove();
        }
      }
      // For example, with carriers {A} and only carrier B plans, every plan is removed. The
      // carrier filter is then saved empty and the B plans come back in removal order, while the
      // package filter stays stored.
      if (list.isEmpty()) {
        carriers.clear();
        // commit writes synchronously, so the cleared carrier set is stored before the list is
        // used.
        prefs.edit().putStringSet("selected_carriers", carriers).commit();
        list.addAll(filtered);
      }
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    final Activity context = getActivity();
    final int resultOk = Activity.RESULT_OK;
    // Only RESULT_OK results act. Each request code first removes its listener and then reloads
    // through it: 222 reloads plan models for the stored billing_period, and 5 reloads the
    // subscribed bill with true as the flag.
    switch (resultCode) {
      case resultOk:
        switch (requestCode) {
          case 222:
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            TariffData.removeModelsListener(planModelsListener);
            int period = prefs.getInt("billing_period", 0);
            TariffData.loadModelsSafely(context, period, planModelsListener);
            break;
          case 5:
            TariffData.removeModelsListener(billSubscriptionListener);
            TariffData.loadSubscribedBillModelSafely(context, billSubscriptionListener, true);
            break;
        }
    }
  }

  private String getBillingBasisText() {
    SharedPreferences billingPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    int bill_period = billingPrefs.getInt("billing_period", 0);
    String message = "*Based on ";
    // Periods 0, 1 and 2 append a usage-window label; any other value returns just "*Based on ".
    switch (bill_period) {
      case 0:
        message += getResources().getString(R.string.label_last_month_usage);
        break;
      case 1:
        message += getResources().getString(R.string.label_last_3_month_usage);
        break;
      case 2:
        message += getResources().getString(R.string.label_last_6_month_usage);
        break;
      default:

    }
    return message;
  }

  private String getCurrencySuffix() {
    SharedPreferences billingPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    int bill_period = billingPrefs.getInt("billing_period", 0);
    String text = "";
    // Any period other than 0, 1 or 2 leaves the text empty, so String.format in bindPlanCard
    // yields an empty currency label.
    switch (bill_period) {
      case 0:
        text = getResources().getString(R.string.label_currency_text_per_month);
        break;
      case 1:
        text = getResources().getString(R.string.label_currency_text_per_3_month);
        break;
      case 2:
        text = getResources().getString(R.string.label_currency_text_per_6_month);
        break;
    }
    return text;
  }
}
