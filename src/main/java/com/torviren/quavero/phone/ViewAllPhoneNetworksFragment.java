/*
 * Lists phone carriers for a data range and call filter. The three leading carriers go into a
 * header of TopNetworkRow views, and further carriers fill the list below through
 * NetworkCursorAdapter. Contacts type, range and filter come from the arguments with defaults.
 * Choosing another filter from the menu clears the list and restarts loading. Results arrive
 * through NetworksLoaderCallbacks, which reads the package-private fields directly. Tapping a list
 * row opens a carrier detail screen with the same settings.
 */
package com.torviren.quavero.phone;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.filters.phonefilters.CombinedFilter;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.filters.phonefilters.IncomingFilter;
import com.torviren.quavero.filters.phonefilters.OutgoingFilter;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.phone.contacttype.GossipContacts;
import com.torviren.quavero.util.ListLayoutHelper;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.TopNetworksSummaryCircle;

public class ViewAllPhoneNetworksFragment extends ListFragment {
	
	/**
	 * Shared with NetworksLoaderCallbacks, which copies contacts type, range and filter into each
	 * header row on every load.
	 */
	ContactsType contactsType;
	protected DataRange dataRange;
	Filter filter;
	private ListLayoutHelper toolbarHelper;
	private LoaderCallbacks<Cursor[]> loaderCallbacks = new NetworksLoaderCallbacks(this);
	NetworkCursorAdapter adapter;
	/**
	 * Three header rows, built in onCreateView. bindCursors indexes them by cursor position 0 to
	 * 2.
	 */
	TopNetworkRow[] networkRows;
	View headerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle intent = getArguments();
		// Each setting falls back to a default when missing from the arguments: gossip contacts,
		// the last 24 hours and the combined filter.
		contactsType = ContactsType.fromBundle(intent);
		if (contactsType == null){
			contactsType = GossipContacts.getInstance();
		}
		dataRange = DataRange.fromBundle(intent);
		if (dataRange == null){
			dataRange = DataRange.LAST_24_HOURS;
		}
		filter = Filter.fromBundle(intent);
		if (filter == null){
			filter = CombinedFilter.getInstance();
		}
		
		// Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);
		
		toolbarHelper = new ListLayoutHelper(getActivity());
		AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_top_phone_network));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//inflate top networks view here
		headerView = inflater.inflate(R.layout.view_all_networks_header_view, null);
		// Each row takes the circle, outgoing and incoming parent views, labels and value texts of
		// one header slot. Ids ending in 1 to 3 go to array indexes 0 to 2.
		networkRows = new TopNetworkRow[3];
		networkRows[0] = new TopNetworkRow(null, (TopNetworksSummaryCircle)headerView.findViewById(R.id.topNetwork1),
				headerView.findViewById(R.id.outgoingNetwork1_parent),
				headerView.findViewById(R.id.incomingNetwork1_parent),
				(TextView)headerView.findViewById(R.id.outgoingNetwork_label1),
				(TextView)headerView.findViewById(R.id.incomingNetwork_label1),
				(TextView)headerView.findViewById(R.id.outgoingNetwork1),
				(TextView)headerView.findViewById(R.id.incomingNetwork1));
		networkRows[1] = new TopNetworkRow(null, (TopNetworksSummaryCircle)headerView.findViewById(R.id.topNetwork2),
				headerView.findViewById(R.id.outgoingNetwork2_parent),
				headerView.findViewById(R.id.incomingNetwork2_parent),
				(TextView)headerView.findViewById(R.id.outgoingNetwork_label2),
				(TextView)headerView.findViewById(R.id.incomingNetwork_label2),
				(TextView)headerView.findViewById(R.id.outgoingNetwork2),
				(TextView)headerView.findViewById(R.id.incomingNetwork2));
		networkRows[2] = new TopNetworkRow(null, (TopNetworksSummaryCircle)headerView.findViewById(R.id.topNetwork3),
				headerView.findViewById(R.id.outgoingNetwork3_parent),
				headerView.findViewById(R.id.incomingNetwork3_parent),
				(TextView)headerView.findViewById(R.id.outgoingNetwork_label3),
				(TextView)headerView.findViewById(R.id.incomingNetwork_label3),
				(TextView)headerView.findViewById(R.id.outgoingNetwork3),
				(TextView)headerView.findViewById(R.id.incomingNetwork3));
		// The list itself comes from ListFragment. The header is only inflated here and is
		// attached in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Lets rows scroll into the top padding that onResume sets to the action bar height.
		getListView().setClipToPadding(false);
		toolbarHelper.register(getListView());
		toolbarHelper.register(((BaseActivity)getActivity()).getActionBarToolbar());
		// Shows the loading empty view until NetworksLoaderCallbacks hides it on the first result.
		setEmptyViewVisible(true);
		// The adapter starts without a cursor. It is attached only after the header, since
		// ListView on older platform versions rejects headers added after the adapter.
		adapter = new NetworkCursorAdapter(getActivity(), null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ViewUtils.setListTopPadding(getListView(), ViewUtils.getActionBarHeight(getActivity()));
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem filterMenu = menu.findItem(R.id.menu_filter_selection);
		SubMenu sub = filterMenu.getSubMenu();
		// The submenu item at index filter.getOrder() is checked, so menu order and filter order
		// must line up.
		sub.getItem(filter.getOrder()).setChecked(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_phone, menu);
	};


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Each filter choice shows the loading view and empties the list before restarting, so
			// rows of the old filter are not shown while the new load runs. Header rows keep their
			// old values until the new result arrives.
			case R.id.menu_combined:
				item.setChecked(true);
				setEmptyViewVisible(true);
				swapCursor(null);
				filter = CombinedFilter.getInstance();
				restartLoader(dataRange, filter, loaderCallbacks);
				break;
			case R.id.menu_incoming:
				item.setChecked(true);
				setEmptyViewVisible(true);
				swapCursor(null);
				filter = IncomingFilter.getInstance();
				restartLoader(dataRange, filter, loaderCallbacks);
				break;
			case R.id.menu_outgoing:
				item.setChecked(true);
				setEmptyViewVisible(true);
				swapCursor(null);
				filter = OutgoingFilter.getInstance();
				restartLoader(dataRange, filter, loaderCallbacks);
				break;
			default :
				return super.onOptionsItemSelected(item);
		}
		return true;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String parentTitle = getString(R.string.dashboard_detail_fragment_title_phone);
		// dataRange.getId() is used as an index into data_selection_array, so every range id must
		// be a valid position there.
		String dataSelectionTitle = getResources().getStringArray(R.array.data_selection_array)[dataRange.getId()];
		String title = parentTitle + ":" + dataSelectionTitle;
		getActivity().setTitle(title);
		
		//start loader
		restartLoader(dataRange, filter, loaderCallbacks);
		// Added as a non-selectable header before the adapter is set below.
		getListView().addHeaderView(headerView, null, false);
		setAdapterIfViewReady(adapter);
		// Hides ListFragment's progress view at once; loading is shown by the empty view instead.
		setListShown(true);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int index, long id) {
		super.onListItemClick(l, v, index, id);
		// Header views occupy list positions, so they are subtracted. With one header, tapping
		// list index 1 reads adapter item 0.
		int networkColumnPosition = index - getListView().getHeaderViewsCount();
		Cursor c = (Cursor) adapter.getItem(networkColumnPosition);
		String networkName = c.getString(c.getColumnIndexOrThrow("carrier_name"));
		openCarrierDetail(networkName);
		
	}
	
	private void openCarrierDetail(String networkName) {
		Bundle args = new Bundle();
		// Passes contacts type, range, filter and carrier name to FrameActivity, plus the
		// ContactCallsFragment class name under class_key.
		Intent i = new Intent(getActivity(), FrameActivity.class);
		contactsType.saveToBundle(args);
		dataRange.saveToBundle(args);
		filter.saveToBundle(args);
		args.putString("carrier_name", networkName);
		i.putExtras(args);
		i.putExtra("HSHLayout", true);
		i.putExtra("class_key", ContactCallsFragment.class.getName());
		startActivity(i);
	}
	
	private void setAdapterIfViewReady(ListAdapter adapter) {
		View v = getView();
		if (v != null){
			setListAdapter(adapter);
		}
	}
	
	/**
	 * Always loads fresh. A loader already registered under the id is destroyed first, which runs
	 * onLoaderReset and clears the list cursor, so initLoader then builds a new one. The id hashes
	 * filter order, range start and end millis, and a class tag.
	 */
	private void restartLoader(DataRange dataRange, Filter filter, LoaderCallbacks<Cursor[]> callbacks){
		FragmentActivity activity = getActivity();
		Bundle loaderArgs = new Bundle();
		filter.saveToBundle(loaderArgs);
		dataRange.saveToBundle(loaderArgs);
		long start = dataRange.getStartMillis(activity);
		long end = dataRange.getEndMillis(activity);
		int id = MiscUtils.hashOf(filter.getOrder(), start, end, "ViewAllPhoneNetworksFragment");
		LoaderManager loaderManager = getLoaderManager();
		Loader<Cursor[]> existing = loaderManager.getLoader(id);
		if (existing != null) {
			loaderManager.destroyLoader(id);
		}
		loaderManager.initLoader(id, loaderArgs, callbacks);
	}
	
	/**
	 * Acts on whatever adapter the list holds and does nothing before one is set. The replaced
	 * cursor is returned by swapCursor and not closed here.
	 */
	void swapCursor(Cursor cursor) {
		CursorAdapter listAdapter = (CursorAdapter)getListAdapter();
		if (listAdapter!=null){
			listAdapter.swapCursor(cursor);
		}
	}
	
	/**
	 * Showing inflates empty_view into the list's parent when the list has none. Hiding sets it
	 * GONE and unlinks it from the list, so the next show inflates and adds another one.
	 */
	void setEmptyViewVisible(boolean visible){
		ListView lv = getListView();
		if (lv != null) {
			if (visible) {
				View emptyView = lv.getEmptyView();
				if (emptyView == null){
					emptyView = LayoutInflater.from(getActivity())
					.inflate(R.layout.empty_view, null);
					((ViewGroup) getListView().getParent()).addView(emptyView);
				}
				lv.setEmptyView(emptyView);
			}else{
				View emptyView = lv.getEmptyView();
				if (emptyView != null){
					emptyView.setVisibility(View.GONE);
				}
				lv.setEmptyView(null);
				
			}
		}
	}	
}
