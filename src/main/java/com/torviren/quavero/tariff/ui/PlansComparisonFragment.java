/*
 * A list screen that loads tariff plan models for one billing period, shows their loading progress
 * in a dialog, and lets the user filter by carrier and open a plan's details. Picking a period in
 * the toolbar spinner calls onItemSelected, which drops the list and calls loadModels. The
 * fragment passes itself to TariffData as the load listener and receives onInitialized,
 * onEntriesQueried, onModelLoaded and onError. After the last model arrives, the header, sorting,
 * selection and carrier filter are applied. The nested FilterFragment and plan details report back
 * through onActivityResult. After a network error, ConnectivityChangeReceiver restarts the load
 * once a connection returns.
 */
package com.torviren.quavero.tariff.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.tariff.MobileDataHandler;
import com.torviren.quavero.tariff.NoMobileDataActivity.NoMobileDataFragment;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.TariffData.OnModelsLoadListener;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.LocationPromptHelper;
import com.torviren.quavero.util.ListLayoutHelper;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.HidableSpinner;
import com.torviren.quavero.widget.FilterableListAdapter;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Acts as the list screen, as the spinner's selection listener and as the TariffData load
 * listener, so all three kinds of callback change the same counters and list.
 */
public class PlansComparisonFragment extends ListFragment implements
		AdapterView.OnItemSelectedListener, OnModelsLoadListener {

	/**
	 * Bundle keys for the state written in onSaveInstanceState.
	 */
	private static final String KEY_MODEL_SELECTION = "modelSelection";
	private static final String KEY_BILLING_PERIOD_SELECTION = "billingPeriodSelection";
	private static final String KEY_DETAILS_MODEL_ID = "detailsModelId";

	private static final int BILLING_PERIOD_DEFAULT_SELECTION = 0;

	/**
	 * Compared with the clicked list position in onListItemClick. Only when the position is 2 and
	 * the adapter has a selection is the last argument to openPlanDetails true.
	 */
	private static final int SELECTED_ITEM_POSITION = 2;

    /**
     * Request codes that onActivityResult switches on. FilterFragment returns its result under the
     * code set on it with setTargetFragment.
     */
    public static final int KEY_REQUEST_FILTER = 0;
    public static final int KEY_REQUEST_DETAILS = 1;
    public static final int KEY_REQUEST_MOBILE_DATA = 3;

    /**
     * -1 means the count is not known yet. loadModels resets both to -1, onInitialized sets the
     * total, onEntriesQueried sets loaded to 0 and onModelLoaded adds one per model. The list is
     * finished once loaded reaches total.
     */
    private int totalModelsNum = -1, loadedModelsNum = -1;
	/**
	 * Spinner position applied in onViewCreated. It comes from preferences when filtering and from
	 * the "billing_period" argument otherwise, and stays 0 if neither is present.
	 */
	private int mBillingPeriod;

	/**
	 * Id of the model marked as selected, or -1 for none. onModelLoaded sets it from the first
	 * model whose first title equals selectedPlanName.
	 */
	private int modelsSelection = -1;
	/**
	 * Id of the row opened for details. The KEY_REQUEST_DETAILS result reads it and then resets it
	 * to -1.
	 */
	private int detailsModelId = -1;

	/**
	 * Sorted names of every carrier seen in the current load, including carriers of models that
	 * filtering rejected. It is rebuilt in onInitialized, and the filter menu appears only while
	 * it is non-empty.
	 */
	private SortedSet<String> carriersFilter;

	private View headerView;
	private HidableSpinner mSpinner;
	private ListLayoutHelper mHideShowViews;

	private ViewGroup croutonContainer;
	/**
	 * The crouton is kept so it can be cancelled later. isCroutonShown doubles the list's top
	 * padding in calculatePadding.
	 */
	private Crouton noEntriesCrouton;
	private boolean isCroutonShown = false;

	/**
	 * Carriers the user wants listed. When it is still null or empty after a full load, it becomes
	 * every loaded carrier.
	 */
	private Set<String> selectedCarriers;
    /**
     * Set only in filter mode and read only by shouldAcceptModel. An empty set accepts every
     * package type.
     */
    private Set<String> selectedPackages;
    /**
     * Read from the "filter_models" argument. When true, models are filtered as they arrive, the
     * spinner is disabled and the filter menu is never inflated.
     */
    private boolean mShouldFilterModels;
	private String selectedPlanName;
	private TextView errorView;

	/**
	 * Registered on MobileDataHandler's preferences in onActivityCreated and removed in onDetach.
	 * Holding it in a field keeps it reachable, because SharedPreferences keeps only weak
	 * references to its listeners.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener NoMobileDataPrefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The same test as shouldShowMobileDataFragment, run again after any key in these
			// preferences changes.
			boolean hasNoMobileData = sharedPreferences.getBoolean("no_mobile_data_usage", false);
			boolean hasMobileData	= sharedPreferences.contains("mobile_data_usage");

			if (hasNoMobileData && !hasMobileData) {
				// Closes a running progress dialog before the no-mobile-data screen opens, so it
				// does not stay over this screen.
				ProgressFragment progress = ProgressFragment.get(getFragmentManager());
				if (progress != null)
					progress.dismissAllowingStateLoss();

				IntentLauncher.openNoMobileData(getActivity(), PlansComparisonFragment.class.getSimpleName());
			}
		}
	};

    /**
     * Non-null only while a load that failed with an IOException is waiting for a connection. The
     * receiver clears this field before it reloads.
     */
    ConnectivityChangeReceiver connectivityChangeReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a fresh start the state comes from preferences and arguments. On recreation it comes
		// from the saved bundle instead.
		if (savedInstanceState == null) {
			selectedPlanName = TariffData.getPreferences(getActivity()).getString("selectedPlanName", null);
			Bundle bundle = getArguments();
			if (bundle != null) {
                mShouldFilterModels = bundle.getBoolean("filter_models", false);
                if (mShouldFilterModels){
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // getStringSet returns the given empty set when the key is absent, so
                    // shouldAcceptModel can call isEmpty without a null check.
                    selectedCarriers = sharedPref.getStringSet("selected_carriers", new HashSet<String>());

                    selectedPackages = sharedPref.getStringSet("selected_packages", new HashSet<String>());
                    mBillingPeriod = sharedPref.getInt("billing_period", 0);
                }
                else if (bundle.containsKey("billing_period"))
                    mBillingPeriod = bundle.getInt("billing_period");
            }
		} else {
			// The carriers were saved as an ArrayList because Bundle has no Set type, and they are
			// turned back into a HashSet here.
			final ArrayList<String> carriersList = savedInstanceState
					.getStringArrayList(FilterFragment.KEY_SELECTED_CARRIERS_LIST);
			if (carriersList != null)
				selectedCarriers = new HashSet<String>(carriersList);

			// A missing key gives -1, the same "none" value these fields start with.
			modelsSelection = savedInstanceState.getInt(KEY_MODEL_SELECTION, -1);
			detailsModelId = savedInstanceState
					.getInt(KEY_DETAILS_MODEL_ID, -1);
		}

		AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_packages_list));

		// Created here so that onActivityCreated can register the list and head views with it.
		mHideShowViews = new ListLayoutHelper(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(
				R.layout.fragment_tariff_plans_comparison, container, false);
		errorView = (TextView) root.findViewById(R.id.error);

		final ListView list = (ListView) root.findViewById(android.R.id.list);
		// The list is passed as parent only for layout parameters. The header is added to the list
		// after the last model loads in onModelLoaded.
		headerView = inflater.inflate(R.layout.plans_comparison_header, list,
				false);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final AppCompatActivity supportActivity = (AppCompatActivity) getActivity();
		final Toolbar actionBar = ((BaseActivity) getActivity()).getActionBarToolbar();

		final View spinner = LayoutInflater.from(getActivity()).inflate(
				R.layout.actionbar_spinner_bill, actionBar, false);
		// The spinner is inflated into the activity's toolbar, not into this fragment's own
		// layout.
		actionBar.addView(spinner, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mSpinner = (HidableSpinner) spinner.findViewById(R.id.actionbar_spinner);
		// In filter mode the period comes from preferences, and the disabled spinner keeps the
		// user from changing it.
		if (mShouldFilterModels)
            mSpinner.setEnabled(false);

        // The flag makes DateRangeAdapter remove the title's compound drawables.
        mSpinner.setAdapter(new DateRangeAdapter(supportActivity, mShouldFilterModels));
		mSpinner.setOnItemSelectedListener(this);

		// onItemSelected is the path that starts a load when the screen is first shown. loadModels
		// reads the period from the spinner's selected position.
		mSpinner.setSelection(mBillingPeriod);
	}

    @Override
    public void onResume() {
        super.onResume();
        // After an earlier IOException, resume either reloads at once if a connection exists or
        // re-registers for connectivity broadcasts.
        if (connectivityChangeReceiver != null)
            connectivityChangeReceiver.resume();
		// Padding is recomputed on each resume because the crouton may have been shown or
		// cancelled since.
		setListTopPadding();
		showNoMobileDataFragment();
    }

    private void setListTopPadding() {
		ViewUtils.setListTopPadding(getListView(), calculatePadding());
	}

	/**
	 * Returns the action bar height, doubled while the no-entries crouton is shown. For example, a
	 * height of 56 gives 56, or 112 with the crouton.
	 */
	private int calculatePadding() {
		int header = ViewUtils.getActionBarHeight(getActivity());
		if (isCroutonShown) {
			header += header;
		}
		return header;
	}

	/**
	 * Leaves for the no-mobile-data screen and first closes any progress dialog.
	 */
	private void showNoMobileDataFragment() {
		boolean shouldShow = shouldShowMobileDataFragment();

		if (shouldShow) {
			ProgressFragment progress = ProgressFragment.get(getFragmentManager());
			if (progress != null)
				progress.dismissAllowingStateLoss();

			IntentLauncher.openNoMobileData(getActivity(),
					PlansComparisonFragment.class.getSimpleName());
		}
	}

	private boolean shouldShowMobileDataFragment() {
		SharedPreferences preferences = MobileDataHandler.getPreferences(getActivity());
		boolean hasNoMobileData = preferences.getBoolean("no_mobile_data_usage", false);
		boolean hasMobileData	= preferences.contains("mobile_data_usage");

		// True only when "no_mobile_data_usage" is true and "mobile_data_usage" has never been
		// stored.
		return hasNoMobileData && !hasMobileData;
	}

	@Override
    public void onPause() {
        super.onPause();
		// Unregisters the waiting receiver while paused. onResume's resume() registers it again if
		// the device is still offline.
		if (connectivityChangeReceiver != null)
			connectivityChangeReceiver.pause();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cancels the crouton and clears its flag before its container reference is dropped.
		setCroutonNull();
		croutonContainer = null;

		// The adapter and header belong to the destroyed list view, so they are released here.
		setListAdapter(null);
		headerView = null;

		// The same call onItemSelected makes before a reload, so a later load starts with this
		// fragment removed from TariffData's listeners.
		TariffData.removeModelsListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		final ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// The navigation index is written only when the support action bar has navigation items.
		if (supportActionBar.getNavigationItemCount() > 0)
			outState.putInt(KEY_BILLING_PERIOD_SELECTION,
					supportActionBar.getSelectedNavigationIndex());

		if (selectedCarriers != null)
			outState.putStringArrayList(
					FilterFragment.KEY_SELECTED_CARRIERS_LIST, new ArrayList<String>(
							selectedCarriers));

		// Fields still at -1 are not written. onCreate's -1 defaults restore them.
		if (modelsSelection >= 0)
			outState.putInt(KEY_MODEL_SELECTION, modelsSelection);

		if (detailsModelId >= 0)
			outState.putInt(KEY_DETAILS_MODEL_ID, detailsModelId);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Remembered so that the details result can toggle the selection on this model.
		detailsModelId = (int) id;

		// The position counts the non-selectable header row, so the model is taken from the
		// ListView and not read straight from the adapter.
		final PlansComparisonAdapter.Model model = (PlansComparisonAdapter.Model) l
				.getItemAtPosition(position);

		// Passes the current period index and the model's first title to the details screen. The
		// result comes back as KEY_REQUEST_DETAILS.
		IntentLauncher.openPlanDetails(this, KEY_REQUEST_DETAILS, mSpinner.getSelectedItemPosition(),
				model.titles[0], position == SELECTED_ITEM_POSITION
						&& ((PlansComparisonAdapter) getListAdapter())
								.getSelection() >= 0);

		AnalyticsTracker.logEventWithCategory(getActivity(),
					getString(R.string.screen_packages_list),
					StatsCategory.Packages.getLabel(),
					getString(R.string.action_package_detail_click));

	}

	/**
	 * Starts a load for the spinner's current period and shows the progress dialog if the load is
	 * not already complete.
	 */
	final void loadModels() {
		errorView.setVisibility(View.GONE); 
		errorView.setText(null);
		totalModelsNum = -1;
		loadedModelsNum = -1;
		final FragmentManager fm = getActivity().getSupportFragmentManager();
		ProgressFragment progress = ProgressFragment.get(fm);
		
		// The counters are reset before this call and read after it, so any callbacks that ran
		// during the call decide the dialog. With total 10 and loaded 10 no dialog is shown. With
		// total 10 and loaded 4 the dialog starts at 4 of 10. With total still -1 the dialog is
		// indeterminate. After onError both are 0, and 0 < 0 shows none.
		TariffData.loadModels((AppCompatActivity) getActivity(), mSpinner.getSelectedItemPosition(), this);

		if (progress == null
				&& (totalModelsNum < 0 || loadedModelsNum < totalModelsNum)) {
			progress = new ProgressFragment();
			if (totalModelsNum >= 0) {
				progress.setMax(totalModelsNum);
				if (loadedModelsNum >= 0)
					progress.setProgress(loadedModelsNum);
			}

			progress.show(fm);
			// Commits the dialog now, so that ProgressFragment.get finds it by tag in the load
			// callbacks that follow.
			fm.executePendingTransactions();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated only after onModelLoaded has called setHasOptionsMenu(true) with
		// carriers present, and never in filter mode.
		if(carriersFilter != null && carriersFilter.size() != 0)
			if(mShouldFilterModels){
			}
			else {
				inflater.inflate(R.menu.fragment_tariff_plans_comparison, menu);
			}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.filter:
				// Opens the carrier dialog with every loaded carrier and the current choice. Its
				// Done button reports back through onActivityResult with KEY_REQUEST_FILTER.
				if (carriersFilter != null && carriersFilter.size() != 0) {
					DialogFragment dialogFragment = new FilterFragment(
							carriersFilter, selectedCarriers);
					dialogFragment.setTargetFragment(this, KEY_REQUEST_FILTER);
					IntentLauncher.showDialog(getFragmentManager(), dialogFragment);

					AnalyticsTracker
							.logEventWithCategory(getActivity(),
									getString(R.string.screen_packages_list),
									StatsCategory.BillingStats.getLabel(),
									getString(R.string.action_filter));
				}
				break;

			default:
				return false;
		}

		return true;
	}

	@Override
	public void onInitialized(int modelsNum) {
		totalModelsNum = modelsNum;
		// With zero models there is no adapter, so onModelLoaded, which casts getListAdapter(), is
		// not expected to follow.
		setListAdapter(modelsNum <= 0 ? null : new PlansComparisonAdapter(
				getActivity()));
		// Filter sets start empty for each load, and onModelLoaded fills them.
		carriersFilter = new TreeSet<String>();
		packagesFilter = new TreeSet<String>();
		final ProgressFragment progress = ProgressFragment
				.get(getFragmentManager());
		// Giving the dialog a max moves it from the indeterminate state to counting models.
		if (progress != null)
			progress.setMax(modelsNum);
	}

	@Override
	public void onEntriesQueried(boolean hasEntries) {
		// Restarts the per-model count at 0, and the selection is matched again from
		// selectedPlanName as models arrive.
		loadedModelsNum = 0;
		modelsSelection = -1;
		ProgressFragment progress = ProgressFragment.get(getFragmentManager());
		if (progress != null)
			progress.setProgress(0);
		// With no entries, a crouton alert stays up until the next query that returns entries, or
		// until the view is destroyed.
		if (hasEntries) {
			setCroutonNull();
		}

		else {
			showCrouton();
		}
	}

	private void setCroutonNull() {
		if (noEntriesCrouton != null) {
			noEntriesCrouton.cancel();
			noEntriesCrouton = null;
			isCroutonShown = false;
		}
	}

	private void showCrouton() {
		if (noEntriesCrouton == null) {
			// Made only once per display. A duration of -1 keeps the crouton up until cancel() is
			// called in setCroutonNull.
			noEntriesCrouton = Crouton
					.makeText(getActivity(),
							R.string.label_package_plans_comparison_alert_no_entries,
							Style.ALERT, croutonContainer)
					.setConfiguration(new Configuration.Builder().setDuration(-1).build());
			noEntriesCrouton.show();
			// Read by calculatePadding on the next resume.
			isCroutonShown = true;
		}
	}

	@Override
	public void onModelLoaded(PlansComparisonAdapter.Model model) {
		// Counts every model, including those that filtering rejects, so that the completion test
		// against totalModelsNum still holds.
		loadedModelsNum++;

		final PlansComparisonAdapter adapter = (PlansComparisonAdapter) getListAdapter();

        // New models go to the front, and the final adapter.sort() decides their order.
        if (mShouldFilterModels) {
            if (shouldAcceptModel(model))
                adapter.insert(model, 0);
        } else
			adapter.insert(model, 0);

		// The check runs after insertion, so the model that matches selectedPlanName is still
		// accepted by shouldAcceptModel while modelsSelection is -1.
		if (modelsSelection < 0
				&& model.titles[0].equals(selectedPlanName))
			modelsSelection = model.id;

		carriersFilter.add(model.carrierName);

		final ProgressFragment progress = ProgressFragment
				.get(getFragmentManager());
		if (progress != null)
			progress.setProgress(loadedModelsNum);

		// All models have arrived. The steps below run once per load.
		if (loadedModelsNum >= totalModelsNum) {
			// No saved or chosen carriers means that all carriers are shown.
			if (selectedCarriers == null || selectedCarriers.isEmpty()) {
				selectedCarriers = new HashSet<String>(carriersFilter);
			}

			// Before KitKat, ListView.addHeaderView had to be called before setAdapter, so on
			// those versions the adapter is detached around the header change.
			final boolean listDetached = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
			if (listDetached)
				setListAdapter(null);

			// A header from an earlier load is removed so that it is not added twice.
			if (getListView().getHeaderViewsCount() > 0)
				getListView().removeHeaderView(headerView);
			getListView().addHeaderView(headerView, null, false);

			// The list is sorted first, and then the selection is applied by model id.
			adapter.sort();
			adapter.setSelection(modelsSelection);

			// Filtering is skipped when sizes match. For example, with 5 loaded carriers and 5
			// selected nothing is filtered, and with 3 selected only those 3 carriers' models
			// remain.
			if (selectedCarriers.size() != carriersFilter.size())
			 	adapter.getFilterList().filter(selectedCarriers);

			if (listDetached)
				setListAdapter(adapter);

			// Triggers onCreateOptionsMenu, now that carriersFilter is filled.
			setHasOptionsMenu(true);

			if (progress != null)
				progress.dismissAllowingStateLoss();

            // The location prompt is skipped when the no-mobile-data screen is about to open.
            boolean showNoLocationPrompt = !shouldShowMobileDataFragment();
            if (showNoLocationPrompt)
                LocationPromptHelper.checkLocationPrompt(getContext());
		}
	}

    private boolean shouldAcceptModel(PlansComparisonAdapter.Model model) {
        // An empty set matches everything, and both the package and the carrier must match. For
        // example, with packages {A} and no carriers selected, a type B model is rejected unless
        // its first title equals selectedPlanName while no selection has been found yet.
        final boolean shouldAccept = ((selectedPackages.isEmpty() || selectedPackages.contains(model.packageType)) &&
                (selectedCarriers.isEmpty() || selectedCarriers.contains(model.carrierName)))
                || (modelsSelection < 0
                && model.titles[0].equals(selectedPlanName));

        return shouldAccept;
    }

    /**
     * Created fresh in onInitialized next to carriersFilter.
     */
    private SortedSet<String> packagesFilter;

	@Override
	public void onError(Exception e) {
		// Zero for both marks the load as finished, so that loadModels' check after the call shows
		// no dialog.
		totalModelsNum = loadedModelsNum = 0;

		// An IOException shows the connectivity message. A retry is set up only when the device is
		// offline right now and no receiver is waiting yet.
		if (e instanceof IOException) {
			errorView
					.setText(R.string.label_package_plans_comparison_error_no_connectivity);
			// The receiver's constructor registers itself for connectivity broadcasts and stores
			// itself in this field.
			if (connectivityChangeReceiver == null) {
                boolean hasNoConnection = !hasConnectivity();
                if (hasNoConnection)
					connectivityChangeReceiver = new ConnectivityChangeReceiver(this);
            }
        } else {
			errorView
					.setText(R.string.label_package_plans_comparison_error_generic);
		}
		errorView.setVisibility(View.VISIBLE);

		setListAdapter(null);

		final ProgressFragment progress = ProgressFragment
				.get(getFragmentManager());
		if (progress != null)
			progress.dismissAllowingStateLoss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case KEY_REQUEST_FILTER:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// Replaces the carrier choice with the dialog's checked names. A cancelled
						// dialog reports RESULT_CANCELED, which changes nothing here.
						selectedCarriers = new HashSet<String>(
								data.getStringArrayListExtra(FilterFragment.KEY_SELECTED_CARRIERS_LIST));
						// Only the filter is reapplied here, and the models are not loaded again.
						final FilterableListAdapter adapter = (FilterableListAdapter) getListAdapter();
						if (adapter != null)
							adapter.getFilterList().filter(selectedCarriers);
						break;
				}
				break;

			case KEY_REQUEST_DETAILS:
				switch (resultCode) {
					case Activity.RESULT_OK:
						final PlansComparisonAdapter adapter = (PlansComparisonAdapter) getListAdapter();
						if (adapter == null)
							modelsSelection = -1;
						else {
							// Opening details for the model that is already selected clears the
							// selection, and any other model becomes the selection. For example,
							// selection 7 with detailsModelId 7 gives -1, and with detailsModelId
							// 9 it gives 9.
							adapter.setSelection(adapter.getSelection() == detailsModelId ? -1
									: detailsModelId);
							getListView().setSelection(0);
						}
						detailsModelId = -1;

						// The details screen may have stored a plan name. The host activity's
						// result is OK only if a non-empty name is now stored.
						selectedPlanName = TariffData.getPreferences(getActivity()).getString("selectedPlanName", null);
						if (!TextUtils.isEmpty(selectedPlanName))
							getActivity().setResult(Activity.RESULT_OK);
						else
							getActivity().setResult(Activity.RESULT_CANCELED);
						break;
				}
                break;
			case KEY_REQUEST_MOBILE_DATA:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// The same teardown and reload as onItemSelected, run after the
						// mobile-data screen returns OK.
						setHasOptionsMenu(false);

						final PlansComparisonAdapter adapter = (PlansComparisonAdapter) getListAdapter();
						if (adapter != null)
							modelsSelection = adapter.getSelection();

						getListView().removeHeaderView(headerView);
						setListAdapter(null);

						TariffData.removeModelsListener(this);

						loadModels();
						// showForce shows the dialog even if NoMobileDataFragment is still
						// present, the case in which loadModels' own show call does nothing.
						if (ProgressFragment.get(getFragmentManager()) == null)
							new ProgressFragment().showForce(getFragmentManager());
						break;
				}
				break;
		}
	}

	final boolean hasConnectivity() {
		// getActiveNetworkInfo returns null when there is no active network, and that counts as no
		// connectivity.
		final NetworkInfo info = ((ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The menu is hidden until the new load completes and onModelLoaded enables it again.
		setHasOptionsMenu(false);

		// The current selection is recorded before the adapter is dropped.
		final PlansComparisonAdapter adapter = (PlansComparisonAdapter) getListAdapter();
		if (adapter != null)
			modelsSelection = adapter.getSelection();

		getListView().removeHeaderView(headerView);
		setListAdapter(null);

		TariffData.removeModelsListener(this);

		// Loads again for the period now selected in the spinner, which is the position loadModels
		// reads.
		loadModels();

		AnalyticsTracker
				.logEventWithCategory(
						getActivity(),
						getString(R.string.billing_range_spinner_packages_list),
						StatsCategory.BillingStats.getLabel(),
						getString(R.string.action_billing_periods_selection));

	}

    /**
     * Spinner adapter with one label per TariffData.BILLING_PERIOD_CHOICES entry. Each row also
     * shows the date span that the period covers.
     */
    public static final class DateRangeAdapter extends ArrayAdapter<CharSequence> {
		private boolean isNotShowArrow;

		@SuppressWarnings("deprecation")
		private static CharSequence[] getData(Context context) {
			final Resources res = context.getResources();
			final CharSequence[] data = new CharSequence[TariffData.BILLING_PERIOD_CHOICES.length];
			for (int i = 0; i < TariffData.BILLING_PERIOD_CHOICES.length; ++i) {
				final int val = TariffData.BILLING_PERIOD_CHOICES[i];
				data[i] = res.getQuantityString(
						R.plurals.label_package_plans_comparison_date_range,
						val, val);


			}

			return data;
		}

		private final static int SPINNER_GRAVITY = Gravity.CENTER_VERTICAL
				| Gravity.RIGHT;

		/**
		 * The collapsed view uses range_spinner_view and the open list uses
		 * row_plans_daterange_dropdown.
		 */
		public DateRangeAdapter(Context context, boolean isNotShowArrow) {
			super(context, R.layout.range_spinner_view, getData(context));

			//set the view for the Dropdown list
			setDropDownViewResource(R.layout.row_plans_daterange_dropdown);
			this.isNotShowArrow = isNotShowArrow;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as it is, and both text views are set again for this
			// position.
			final Context context = getContext();
			final View root;

			if (convertView != null)
				root = convertView;
			else
				root = LayoutInflater.from(context).inflate(
						R.layout.range_spinner_view, parent, false);

				
			final TextView title = (TextView) root.findViewById(R.id.actionBarSpinnerTitle);
			// With the flag set, all compound drawables are removed from the title.
			if (isNotShowArrow) {
				title.setCompoundDrawables(null, null, null, null);
			}
			title.setText(getItem(position));

			// Month names are short US names indexed by Calendar.MONTH, which counts from 0 for
			// January.
			final String[] monthNames = new DateFormatSymbols(Locale.US)
					.getShortMonths();
			// The span ends on the day before the billing cycle calendar's date.
			final Calendar toDate = DataRange.getBillingCycleCalendar(context);
			toDate.add(Calendar.DATE, -1);

			final String toMonth = monthNames[toDate.get(Calendar.MONTH)];
			final String suffixto = MiscUtils.ordinalSuffix(toDate.get(Calendar.DATE));

			// The day is added back first so that the start is that date minus the chosen months.
			// For example, a March 15 date with 3 months gives Dec 15 to Mar 14, and May 31 with 3
			// months clamps to the last day of February.
			toDate.add(Calendar.DATE, 1);
			toDate.add(Calendar.MONTH, -TariffData.BILLING_PERIOD_CHOICES[position]);

			final String fromMonth = monthNames[toDate.get(Calendar.MONTH)];
			final String suffixfrom = MiscUtils.ordinalSuffix(toDate.get(Calendar.DATE));

			((TextView) root.findViewById(R.id.actionBarSpinnerSubtitle))
					.setText(String.format(Locale.US, "%s %s - %s %s",
							fromMonth, suffixfrom, toMonth, suffixto));
				
			return root;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The crouton container belongs to the activity's layout, so it can only be looked up once
		// the activity has been created.
		croutonContainer = (ViewGroup) getActivity().findViewById(
				R.id.croutonContainer);

		mHideShowViews.register(getListView());
		mHideShowViews.register((View) getActivity().findViewById(
				R.id.head));

		SharedPreferences preferences = MobileDataHandler.getPreferences(getActivity());
		// Lets a preference change during the load send the user to the no-mobile-data screen.
		preferences.registerOnSharedPreferenceChangeListener(NoMobileDataPrefsChangeListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		SharedPreferences preferences = MobileDataHandler.getPreferences(getActivity());
		// Removes the listener registered in onActivityCreated.
		preferences.unregisterOnSharedPreferenceChangeListener(NoMobileDataPrefsChangeListener);
	}

	/**
	 * Retries the load once connectivity returns, and it exists only between an IOException and a
	 * successful reconnect.
	 */
	static class ConnectivityChangeReceiver extends BroadcastReceiver {
		final PlansComparisonFragment fragment;

		ConnectivityChangeReceiver(PlansComparisonFragment fragment) {
			this.fragment = fragment;
			// Registration happens in the constructor, so creating the receiver starts listening.
			fragment.getActivity().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	        fragment.connectivityChangeReceiver = this;
		}

		/**
		 * Called from onPause. The matching register is in the constructor or in resume.
		 */
		void pause() {
			fragment.getActivity().unregisterReceiver(this);
		}

		/**
		 * Called from onResume. If a connection already exists it reloads without waiting for a
		 * broadcast.
		 */
		void resume() {
			if (fragment.hasConnectivity()) {
				fragment.connectivityChangeReceiver = null;
				fragment.loadModels();
			} else {
				fragment.getActivity().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while still offline are ignored. The first one that finds a
			// connection unregisters the receiver and reloads once.
			if (fragment.hasConnectivity()) {
				context.unregisterReceiver(this);
				fragment.connectivityChangeReceiver = null;
				fragment.loadModels();
			}
		}
	}

	/**
	 * Carrier multi-choice dialog. Its result is sent to the target fragment's onActivityResult
	 * with a carrier list, or with RESULT_CANCELED and null data.
	 */
	public static class FilterFragment extends DialogFragment implements
			DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

		private static final String KEY_CARRIERS_LIST = "carriersList";

		public static final String KEY_SELECTED_CARRIERS_LIST = "selectedCarriersList";

		/**
		 * A public no-argument constructor is needed for the framework to recreate the fragment.
		 */
		public FilterFragment() {
		}

		/**
		 * Null when nothing was selected, and the dialog then starts with no row checked.
		 */
		private boolean[] checkedItems;

		/**
		 * The names go into the arguments in the TreeSet's sorted order. The Done button maps
		 * checked positions back through that same array.
		 */
		public FilterFragment(SortedSet<String> carriersFilter,
				Set<String> selectedCarriers) {
			final Bundle args = new Bundle();

			final String[] carrierNames = carriersFilter
					.toArray(new String[carriersFilter.size()]);
			args.putStringArray(KEY_CARRIERS_LIST, carrierNames);
			setArguments(args);

			// checkedItems lines up with carrierNames by index.
			if (!selectedCarriers.isEmpty()) {
				checkedItems = new boolean[carriersFilter.size()];
				for (int i = 0; i < carrierNames.length; ++i)
					checkedItems[i] = selectedCarriers.contains(carrierNames[i]);
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.label_package_plans_comparison_filters)
					.setMultiChoiceItems(
							getArguments().getStringArray(KEY_CARRIERS_LIST),
							checkedItems, this)
					.setPositiveButton(R.string.done, this).create();

			// Only back or the Done button closes the dialog.
			dialog.setCanceledOnTouchOutside(false);

			return dialog;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// Keeps at least one carrier checked. If this uncheck left none checked, the row is
			// checked again.
			if (!isChecked) {
				final AlertDialog alertDialog = (AlertDialog) dialog;
				final ListView listView = alertDialog.getListView();

				boolean allUnchecked = false;
				// getCheckedItemCount exists only from Honeycomb. Earlier versions scan the
				// checked positions for any true value.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					allUnchecked = true;

					final SparseBooleanArray checkedPos = listView
							.getCheckedItemPositions();
					for (int i = 0, n = checkedPos.size(); i < n; ++i) {
						if (checkedPos.valueAt(i)) {
							allUnchecked = false;
							break;
						}
					}
				} else
					allUnchecked = listView.getCheckedItemCount() <= 0;

				if (allUnchecked) {
					listView.setItemChecked(which, true);
					// The list's click listener runs again with the row now checked, so the
					// dialog's own handling records it as checked. getChildAt is given the row's
					// index among visible children.
					listView.getOnItemClickListener().onItemClick(
							listView,
							listView.getChildAt(which
									- listView.getFirstVisiblePosition()),
							which,
							listView.getItemIdAtPosition(which));
				}
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				final String[] carrierNames = getArguments().getStringArray(
						KEY_CARRIERS_LIST);
				final ArrayList<String> selectedList = new ArrayList<String>();

				// The sparse array can hold false entries for unchecked rows, so each value is
				// checked before its key is mapped to a carrier name.
				final SparseBooleanArray checkedPos = ((AlertDialog) dialog)
						.getListView().getCheckedItemPositions();
				for (int i = 0, n = checkedPos.size(); i < n; ++i) {
					if (checkedPos.valueAt(i))
						selectedList.add(carrierNames[checkedPos.keyAt(i)]);
				}

				final Intent data = new Intent();
				data.putStringArrayListExtra(KEY_SELECTED_CARRIERS_LIST, selectedList);
				// The target fragment is called directly, the same way the fragment itself reads a
				// result.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);

				break;
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		}
	}

	/**
	 * Progress dialog found by the "progress" tag. Values set before its dialog exists are kept in
	 * fields and applied when it is created. Cancelling it finishes the activity.
	 */
	public static class ProgressFragment extends DialogFragment {
		/**
		 * No fraction digits, so a ratio of 0.456 shows as 46%.
		 */
		private static final NumberFormat PROGRESS_PERCENT_FORMAT = NumberFormat
				.getPercentInstance();

		private static final String TAG = "progress";

		/**
		 * ProgressDialog formats this with the progress and the max. For example, 4 of 10 shows as
		 * 4/10.
		 */
		private static final String PROGRESS_NUMBER_FORMAT = "%1d/%2d";

		static {
			PROGRESS_PERCENT_FORMAT.setMaximumFractionDigits(0);
		}

		/**
		 * Returns null when no dialog with this tag is in the manager.
		 */
		static ProgressFragment get(FragmentManager fragmentManager) {
			return (ProgressFragment) fragmentManager.findFragmentByTag(TAG);
		}

		/**
		 * Showing is skipped while a NoMobileDataFragment is present in the same manager.
		 */
		final void show(FragmentManager fragmentManager) {
			// check if mobile data dialog is showing. Don't show progress in this case
			NoMobileDataFragment mobileData = NoMobileDataFragment.get(fragmentManager);
			if (mobileData == null)
				show(fragmentManager, TAG);
		}

		/**
		 * Shows the dialog without checking for NoMobileDataFragment.
		 */
		final void showForce(FragmentManager fragmentManager) {
			show(fragmentManager, TAG);
		}

		/**
		 * -1 means not set. The values are stored only while no dialog exists and are read when it
		 * is built.
		 */
		private int progress = -1;
		private int max = -1;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProgressDialog dialog = new ProgressDialog(getActivity());

			dialog.setCanceledOnTouchOutside(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			// The number and percent format setters need Honeycomb, so older versions keep
			// ProgressDialog's own formats.
			if (max >= 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dialog.setProgressNumberFormat(PROGRESS_NUMBER_FORMAT);
					dialog.setProgressPercentFormat(PROGRESS_PERCENT_FORMAT);
				}
				dialog.setMax(max);

				if (progress < 0)
					dialog.setMessage(getText(R.string.label_package_plans_comparison_loading_data));
				else {
					dialog.setMessage(getText(R.string.label_package_plans_comparison_calculating_bills));
					dialog.setProgress(progress);
				}
			} else {
				// Clearing both formats hides the count and the percent while the total is
				// unknown.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dialog.setProgressNumberFormat(null);
					dialog.setProgressPercentFormat(null);
				}

				dialog.setMessage(getText(R.string.label_package_plans_comparison_loading_packages));
				dialog.setIndeterminate(true);
			}

			return dialog;
		}

		@Override
		public void onStart() {
			super.onStart();

			if (progress >= 0) {
				final ProgressDialog dialog = (ProgressDialog) getDialog();
				if (dialog != null && dialog.getProgress() == 0)
					dialog.setProgress(progress);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void setMax(int max) {
			final ProgressDialog dialog = (ProgressDialog) getDialog();

			if (dialog == null)
				this.max = max;
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dialog.setProgressNumberFormat(PROGRESS_NUMBER_FORMAT);
					dialog.setProgressPercentFormat(PROGRESS_PERCENT_FORMAT);
				}
				dialog.setMessage(getText(progress < 0 ? R.string.label_package_plans_comparison_loading_data
						: R.string.label_package_plans_comparison_calculating_bills));
				dialog.setIndeterminate(false);
				dialog.setMax(max);
			}
		}

		/**
		 * Before the dialog exists the count is only stored. Afterwards the message changes to
		 * "calculating bills" if no count was stored, and the bar is updated.
		 */
		public void setProgress(int progress) {
			final ProgressDialog dialog = (ProgressDialog) getDialog();
			if (dialog == null)
				this.progress = progress;
			else {
				if (this.progress < 0)
					dialog.setMessage(getText(R.string.label_package_plans_comparison_calculating_bills));
				dialog.setProgress(progress);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			getActivity().finish();
		}
	}
}
