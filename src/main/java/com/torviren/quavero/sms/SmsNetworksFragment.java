/*
 * Lists SMS traffic per mobile network for one data range and one filter. onCreate reads both from
 * the arguments, falling back to the combined filter and the last 24 hours. onCreateView builds a
 * header with three NetworkSummaryRow slots. onActivityCreated starts a loader whose callbacks
 * fill those slots from the first cursor rows and give the remaining rows to SmsNetworkAdapter.
 * The options menu switches between combined, sent and received by clearing the list and
 * restarting the loader.
 */
package com.torviren.quavero.sms;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.torviren.quavero.filters.smsfilters.CombinedFilter;
import com.torviren.quavero.filters.smsfilters.Filter;
import com.torviren.quavero.filters.smsfilters.ReceivedFilter;
import com.torviren.quavero.filters.smsfilters.SentFilter;
import com.torviren.quavero.util.ListLayoutHelper;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.TopNetworksSummaryCircle;

public class SmsNetworksFragment extends ListFragment {
    protected DataRange dataRange;
    private ListLayoutHelper listHelper;
    View header;
    /**
     * Three slots, matching the header layout; the loader callbacks index this array by cursor
     * position, from 0 to 2.
     */
    NetworkSummaryRow summaryRows[];
    SmsNetworkAdapter networkAdapter;


    Filter filter;

    /**
     * One callbacks object per fragment; it reads summaryRows, dataRange, filter, header and
     * networkAdapter directly from this fragment.
     */
    private LoaderManager.LoaderCallbacks<Cursor[]> loaderCallbacks = new SmsNetworksLoaderCallbacks(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle b = getArguments();
        if (b != null) {
            filter = Filter.fromBundle(b);
        }

        // Called even when there are no arguments; whenever it yields null, the range falls back
        // to LAST_24_HOURS below.
        dataRange = DataRange.fromBundle(b);
        if (dataRange == null) {
            dataRange = DataRange.LAST_24_HOURS;
        }
        if (filter == null) {
            filter = CombinedFilter.getInstance();
        }
        setHasOptionsMenu(true);

        listHelper = new ListLayoutHelper(getActivity());
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_top_sms_network));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent because it is attached later, as a list header, in
        // onActivityCreated.
        header = inflater.inflate(R.layout.view_all_networks_header_view, null);
        // Each slot gets a null header, so its hide and show do nothing; slot n is built from the
        // views whose ids end in n.
        summaryRows = new NetworkSummaryRow[] {
                new NetworkSummaryRow(null, (TopNetworksSummaryCircle) header.findViewById(R.id.topNetwork1), header.findViewById(R.id.outgoingNetwork1_parent), header.findViewById(R.id.incomingNetwork1_parent), (TextView) header.findViewById(R.id.outgoingNetwork_label1), (TextView) header.findViewById(R.id.incomingNetwork_label1), (TextView) header.findViewById(R.id.outgoingNetwork1), (TextView) header.findViewById(R.id.incomingNetwork1)),
                new NetworkSummaryRow(null, (TopNetworksSummaryCircle) header.findViewById(R.id.topNetwork2), header.findViewById(R.id.outgoingNetwork2_parent), header.findViewById(R.id.incomingNetwork2_parent), (TextView) header.findViewById(R.id.outgoingNetwork_label2), (TextView) header.findViewById(R.id.incomingNetwork_label2), (TextView) header.findViewById(R.id.outgoingNetwork2), (TextView) header.findViewById(R.id.incomingNetwork2)),
                new NetworkSummaryRow(null, (TopNetworksSummaryCircle) header.findViewById(R.id.topNetwork3), header.findViewById(R.id.outgoingNetwork3_parent), header.findViewById(R.id.incomingNetwork3_parent), (TextView) header.findViewById(R.id.outgoingNetwork_label3), (TextView) header.findViewById(R.id.incomingNetwork_label3), (TextView) header.findViewById(R.id.outgoingNetwork3), (TextView) header.findViewById(R.id.incomingNetwork3))
        };

        // Only the header is built here; the base ListFragment supplies the list view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets rows scroll into the top padding that onResume sets.
        getListView().setClipToPadding(false);

        listHelper.register(getListView());
        // The cast requires the host activity to be a BaseActivity.
        listHelper.register(((BaseActivity) getActivity()).getActionBarToolbar());

        setEmptyViewEnabled(true);

        // Created without a cursor; it is attached in onActivityCreated and receives cursors only
        // through swapCursors when loading finishes.
        networkAdapter = new SmsNetworkAdapter(getActivity(), null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pads the list by the action bar height so the header starts below the toolbar.
        ViewUtils.setListTopPadding(getListView(), ViewUtils.getActionBarHeight(getActivity()));
    }

    /**
     * Uses plain swapCursor, so SmsNetworkAdapter keeps its previous summary cursor and filter.
     * Does nothing while no adapter is set.
     */
    void setCursor(Cursor c) {
        CursorAdapter adapter = ((CursorAdapter) getListAdapter());
        if (adapter != null) {
            adapter.swapCursor(c);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String title = getString(R.string.dashboard_detail_fragment_title_sms);
        // dataRange.getId() indexes data_selection_array, so each range id must be within that
        // array.
        String selectedTime = getResources().getStringArray(R.array.data_selection_array)[dataRange.getId()];
        getActivity().setTitle(title + ":" + selectedTime);
        startLoader(dataRange, filter, loaderCallbacks);

        // The header is added before the adapter is set, because older ListView versions reject
        // header views added after setAdapter. false makes the header unselectable.
        getListView().addHeaderView(header, null, false);
        setAdapterIfReady(networkAdapter);
        setListShown(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // filter.getType() is used as a submenu index, so filter types must follow the order of
        // the filter submenu's items.
        menu.findItem(R.id.menu_filter_selection).getSubMenu().getItem(filter.getType()).setChecked(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_sms, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            case R.id.menu_combined:
                item.setChecked(true);
                setEmptyViewEnabled(true);
                // Clearing the list first keeps the old filter's rows from showing while the new
                // load runs.
                setCursor((Cursor) null);
                filter = CombinedFilter.getInstance();
                startLoader(dataRange, filter, loaderCallbacks);
                break;
            case R.id.menu_sent:
                item.setChecked(true);
                setEmptyViewEnabled(true);
                setCursor((Cursor) null);
                filter = SentFilter.getInstance();
                startLoader(dataRange, filter, loaderCallbacks);
                break;
            case R.id.menu_received:
                item.setChecked(true);
                setEmptyViewEnabled(true);
                setCursor((Cursor) null);
                filter = ReceivedFilter.getInstance();
                startLoader(dataRange, filter, loaderCallbacks);
                break;
            default:
                // Menu items this fragment does not handle go to the base class.
                rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    /**
     * When enabled, reuses the list's empty view, or inflates one into the list's parent the first
     * time. When disabled, hides and detaches it, so an empty list shows only the header and the
     * header's own empty view.
     */
    void setEmptyViewEnabled(boolean enabled) {
        ListView lv = getListView();
        if (lv != null) {
            if (enabled) {
                View emptyView = lv.getEmptyView();
                if (emptyView == null) {
                    emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
                    ((ViewGroup) getListView().getParent()).addView(emptyView);
                }
                lv.setEmptyView(emptyView);
            } else {
                View emptyView = lv.getEmptyView();
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                lv.setEmptyView(null);
            }

        }

    }

    private void setAdapterIfReady(ListAdapter adapter) {
        if (getView() != null) {
            setListAdapter(adapter);
        }
    }

    /**
     * The loader id is hashed from filter type, start, end and a fixed tag. Any existing loader
     * with that id is destroyed first so initLoader always creates a new one instead of handing
     * back its cached result.
     */
    private void startLoader(DataRange dataRange, Filter filter, LoaderManager.LoaderCallbacks<Cursor[]> callback){
        FragmentActivity context = getActivity();
        Bundle b = new Bundle();


        int type = filter.getType();
        filter.saveToBundle(b);
        dataRange.saveToBundle(b);

        // Start and end are computed now, so restarting later gives times relative to that moment.
        long start = dataRange.getStartMillis(context);
        long end = dataRange.getEndMillis(context);
        int loaderId = MiscUtils.hashOf(type, start, end, "ViewAllSmsNetworksFragment");

        LoaderManager manager = getLoaderManager();
        Loader l = manager.getLoader(loaderId);
        if (l != null) {
            manager.destroyLoader(loaderId);
        }

        manager.initLoader(loaderId, b, callback);

    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // ListView positions include header views. Subtracting them gives the adapter row index;
        // for example, with one header, position 1 becomes 0.
        position = position - getListView().getHeaderViewsCount();
        Cursor c = (Cursor) networkAdapter.getItem(position);
        String carrier = c.getString(c.getColumnIndexOrThrow("carrier_name"));
        openNetworkDetail(carrier);

    }

    /**
     * Opens the same screen as NetworkClickListener, using the fragment's own range and filter.
     */
    private void openNetworkDetail(String carrier) {
        Bundle b = new Bundle();
        Intent i = new Intent(getActivity(), FrameActivity.class);


        dataRange.saveToBundle(b);
        filter.saveToBundle(b);
        b.putString("carrier_name", carrier);
        i.putExtras(b);
        i.putExtra("HSHLayout", true);
        i.putExtra("class_key", ViewAllSmsFragment.class.getName());
        startActivity(i);

    }
}
