/*
 * Tabbed screen showing phone, SMS and data usage pages for a selectable time range. A TabHost
 * provides the tab strip and a ViewPager holds the pages, both built from the pages of
 * DataSummaryPagerAdapter, with TabChangeListener and TabPageListener attached to them. A spinner
 * inflated into the toolbar picks the range. Its position is stored through SyncInterval, used as
 * an index into DataRange.values() and pushed to the adapter, which is then refreshed. A
 * shared-preference listener is registered in onCreate and removed in onDestroy.
 */
package com.torviren.quavero;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.datausage.DataSummaryFragment;
import com.torviren.quavero.phone.PhoneAdapter;
import com.torviren.quavero.phone.PhoneFragment;
import com.torviren.quavero.sms.SmsFragment;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.SyncInterval;
import com.torviren.quavero.widget.HidableSpinner;

public class TabbedActivity extends BaseActivity implements ActionBar.TabListener,
	AdapterView.OnItemSelectedListener {
    PhoneAdapter spinnerAdapter;
    DataSummaryPagerAdapter pagerAdapter;
    TabHost tabHost;
    ViewPager viewPager;
    HidableSpinner actionBarSpinner;
    private View customActionBarView;

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; this reference
     * keeps the handler alive between register and unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeHandler(
	    this);

    TabHost.OnTabChangeListener tabChangeListener = new TabChangeListener(
	    this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_tabs);
	getSupportActionBar();

	customActionBarView = getLayoutInflater().inflate(
		R.layout.actionbar_custom_view, null);
	Toolbar toolbar = getActionBarToolbar();
	View wrapper = LayoutInflater.from(this).inflate(
		R.layout.actionbar_spinner, toolbar, false);
	// The spinner layout is added to the toolbar to fill its full width and height.
	toolbar.addView(wrapper, new ActionBar.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT));

	actionBarSpinner = (HidableSpinner) wrapper
		.findViewById(R.id.actionbar_spinner);
	spinnerAdapter = new PhoneAdapter(this);
	actionBarSpinner.setAdapter(spinnerAdapter);

	tabHost = (TabHost) findViewById(android.R.id.tabhost);
	tabHost.setup();

	// The stored index of the last chosen range serves as the DataRange ordinal for the adapter.
	// It is also handed to the runnable posted to the spinner below.
	int lastSyncInterval = SyncInterval.getInterval();

	pagerAdapter = new DataSummaryPagerAdapter(this,
		getSupportFragmentManager());
	// Indexing values() assumes the stored interval is a valid ordinal; the spinner entries have
	// to follow the same order as DataRange.
	pagerAdapter.setDataRange(DataRange.values()[lastSyncInterval]);

	// Posting to the spinner defers TabSelectRunnable until the main thread has finished the
	// current onCreate work.
	actionBarSpinner.post(new TabSelectRunnable(this, lastSyncInterval));

	// Pages are added in this order, so phone is index 0, SMS 1 and data 2; tab indices and the
	// tab_tag extra use the same numbering.
	pagerAdapter.addPage(PhoneFragment.class.getName(),
		getString(R.string.phone_cap), new Bundle(),
		R.drawable.selector_tab_phone);
	pagerAdapter.addPage(SmsFragment.class.getName(),
		getString(R.string.sms_cap), new Bundle(),
		R.drawable.selector_tab_sms);
	pagerAdapter.addPage(DataSummaryFragment.class.getName(),
		getString(R.string.data_cap), new Bundle(),
		R.drawable.selector_tab_data);

	// Initialize the ViewPager and set an adapter
	viewPager = (ViewPager) findViewById(R.id.pager);
	// With three pages, a limit of 2 keeps every page alive whichever one is shown.
	viewPager.setOffscreenPageLimit(2);

	viewPager.setAdapter(pagerAdapter);
	viewPager.setOnPageChangeListener(new TabPageListener(this));

	// One tab is added per adapter page, with its title and icon taken from the page info; the
	// title also serves as the tab's tag.
	for (int i = 0; i < pagerAdapter.getCount(); i++) {
	    DataSummaryPage info = pagerAdapter.getPageInfo(i);
	    TabHost.TabSpec tabSpec = tabHost
		    .newTabSpec(info.title)
		    .setIndicator(createTabIndicator(info.title, info.iconResId))
		    .setContent(new TabContentCreator(this));
	    tabHost.addTab(tabSpec);
	}

	int currentTab = 0;
	// The starting tab comes from an integer tab_tag extra and defaults to 0; for example, 2 opens
	// the data page in both the TabHost and the ViewPager.
	if (getIntent().getExtras() != null
		&& getIntent().getExtras().containsKey("tab_tag")) {
	    currentTab = getIntent().getExtras().getInt("tab_tag");
	}
	tabHost.setCurrentTab(currentTab);
	viewPager.setCurrentItem(currentTab);

	// Attached after the starting tab is set, so that initial setCurrentTab call does not reach
	// this listener.
	tabHost.setOnTabChangedListener(tabChangeListener);

	PreferenceManager
		.getDefaultSharedPreferences(this)
		.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    void setSpinnerSelection(Spinner spinner, int position) {
	AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
	// to avoid triggering of listener set selection without triggering
	// listener
	spinner.setOnItemSelectedListener(null);
	// The removed listener goes into the runnable along with the position, since the spinner
	// itself no longer holds it.
	spinner.post(new SpinnerSelectRunnable(this, spinner, position, listener));
    }

    public DataRange getDataRange() {
	// Before onCreate creates the adapter, the range falls back to LAST_24_HOURS.
	return pagerAdapter == null ? DataRange.LAST_24_HOURS : pagerAdapter
		.getDataRange();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	PreferenceManager.getDefaultSharedPreferences(this)
		.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;
	switch (item.getItemId()) {
	// Respond to the action bar's Up/Home button
	case android.R.id.home:
	    // Home behaves like Back instead of navigating to a parent activity.
	    onBackPressed();
	    handled = true;
	    break;
	case R.id.action_settings:
	    IntentLauncher.launchSettings(this);
	    handled = true;
	    break;
	default:
	    handled = super.onOptionsItemSelected(item);
	    break;
	}
	return handled;
    }

    private View createTabIndicator(String title, int iconResId) {
	LayoutInflater inflater = LayoutInflater.from(this);
	View v = inflater.inflate(R.layout.tab_indicator, null);
	((TextView) v.findViewById(R.id.tabName)).setText(title);
	((ImageView) v.findViewById(R.id.tabIcon)).setImageResource(iconResId);
	return v;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Returns true without adding any items here, so the menu has no entries of its own.
	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	// Moves the pager to the position of the chosen action-bar tab; unselect and reselect need no
	// action.
	viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
	    long id) {
	// The position is stored first, so the next onCreate starts with this range.
	SyncInterval.setInterval(position);

	// The position indexes DataRange.values(), so position 0 selects the first constant;
	// notifyDataSetChanged then makes the pager refresh its pages for the new range.
	DataRange selectedRange = DataRange.values()[position];
	if (selectedRange != null) {
	    pagerAdapter.setDataRange(selectedRange);
	    pagerAdapter.notifyDataSetChanged();
	} else {
	    DataRange range = DataRange.values()[position];
	    com.google.android.gms.analytics.Logger tracker = com.google.android.gms.analytics.GoogleAnalytics
		    .getInstance(this).getLogger();
	    tracker.error("range was null at position:" + position
		    + ", trying again");
	    if (range != null) {
		tracker.error("range wasn't null after retrying at:" + position);
		pagerAdapter.setDataRange(range);
		pagerAdapter.notifyDataSetChanged();
	    } else {
		tracker.error("range still null after retrying at:" + position);
	    }
	}
	// The analytics event is tagged with the title of the page in the current tab.
	AnalyticsTracker.logEventWithCategory(
		this,
		pagerAdapter.getPageInfo(tabHost.getCurrentTab()).title,
		StatsCategory.UsageStats.getLabel(),
		getString(R.string.action_data_range));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
