/*
 * Shows SMS activity for the selected date range: a 24-bar chart of sent and received messages per
 * hour, a list of top contacts and a list of top networks. reloadAll starts three loaders whose
 * ids are hashes of the filter type, the range bounds and a tag, destroying the previous ids first
 * so stale results are discarded. The real layout sits behind a ViewStub that is inflated and
 * bound on the first result handed to shouldSkipCursors, after which results bind straight into
 * the views. Changing the filter from the menu or the range through setDataRange restarts all
 * three loads.
 */
package com.torviren.quavero.sms;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.TabbedActivity;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.animation.DoubleBarChartAnimationController;
import com.torviren.quavero.filters.smsfilters.CombinedFilter;
import com.torviren.quavero.filters.smsfilters.Filter;
import com.torviren.quavero.filters.smsfilters.ReceivedFilter;
import com.torviren.quavero.filters.smsfilters.SentFilter;
import com.torviren.quavero.phone.DataRangeAware;
import com.torviren.quavero.util.FontUtils;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.DoubleBarChart;
import com.torviren.quavero.widget.DoubleBarChart.Bar;

import java.util.ArrayList;
import java.util.List;

public class SmsFragment extends Fragment implements
        LoaderCallbacks<Cursor[]>, DataRangeAware{


    /**
     * Hour labels in 12-hour form: index 0 gives "12", 1 gives "1", 12 gives "12" again and 13
     * gives "1".
     */
    public static List<String> hourLabels = new ArrayList<String>();

    static {
        for (int i = 0; i < 24; i++) {
            if (i % 12 == 0) {
                hourLabels.add("12");
            } else {
                hourLabels.add((i % 12) + "");
            }
        }
    }

    Filter filter;
    DoubleBarChart chart;
    /**
     * Default only; onAttach replaces it with the hosting activity's range.
     */
    DataRange range = DataRange.LAST_24_HOURS;
    final View.OnClickListener clickListener = new GraphOpenListener(this);
    private SmsContactRow[] contactRows;
    private NetworkSummaryRow[] networkRows;
    private DoubleBarChartAnimationController chartAnimator;
    private Handler handler = new Handler();

    private LoaderCallbacks<Cursor[]> contactsCallbacks = new TopSmsContactsCallback(this);
    private LoaderCallbacks<Cursor[]> networksCallbacks = new TopSmsNetworksCallback(this);

    /**
     * Current loader ids, recomputed on every reload; the old id is destroyed before a new one is
     * stored.
     */
    int contactsLoaderId;
    int networksLoaderId;
    private int mainLoaderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            filter = Filter.fromBundle(args);
        }
        // Falls back to the combined filter when there are no arguments or they yield no filter.
        if (filter == null) {
            filter = CombinedFilter.getInstance();
        }

        setHasOptionsMenu(true);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_sms));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sms_stub, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadAll(filter, range, this, contactsCallbacks, networksCallbacks);
    }

    /**
     * Called once per inflated stub; fills the chart, animator, legends, row arrays and view-all
     * buttons that the bind methods rely on, so none of them may run before it.
     */
    private void bindViews(View stub) {
        chart = (DoubleBarChart)stub.findViewById(R.id.dayNightChart);
        chart.setPeakValueFormatter(new SmsLabelFormatter(this));
        chart.setOnClickListener(clickListener);
        chartAnimator = new DoubleBarChartAnimationController((DoubleBarChart) stub.findViewById(R.id.dayNightChart));
        ((TextView) stub.findViewById(R.id.incomingLegend)).setText(R.string.received);
        ((TextView) stub.findViewById(R.id.outgoingLegend)).setText(R.string.sent);

        contactRows = ViewUtils.findContactRows(stub);
        networkRows = ViewUtils.findNetworkRows(stub);

        stub.findViewById(R.id.viewAllNetworks).setOnClickListener(new TopNetworksClickListener(this));
        stub.findViewById(R.id.viewAllContacts).setOnClickListener(new TopContactsClickListener(this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a TabbedActivity or this cast throws ClassCastException.
        range = ((TabbedActivity)activity).getDataRange();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The filter type is used as the index into the filter submenu, so type values must follow
        // the menu item order.
        menu.findItem(R.id.menu_filter_selection).getSubMenu().getItem(filter.getType()).setChecked(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_sms, menu);
        FontUtils.applyFont(menu.findItem(R.id.menu_filter_selection).getSubMenu(), getActivity(), "GOTHIC.ttf");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The row views go with the destroyed view; bindViews fills the array again when a new
        // stub is inflated.
        contactRows = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View view = getView();
        if (view == null) {
            return;
        }

        // The whole view hierarchy state is stored under VIEW_STATE and restored in
        // onActivityCreated, which runs after onViewCreated, so it is applied to the freshly
        // created views.
        SparseArray<Parcelable> savedViewState = new SparseArray<Parcelable>();
        view.saveHierarchyState(savedViewState);

        outState.putSparseParcelableArray("VIEW_STATE", savedViewState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("VIEW_STATE")) {
            getView().restoreHierarchyState(savedInstanceState.getSparseParcelableArray("VIEW_STATE"));
        }
    }


    @Override
    public Loader<Cursor[]> onCreateLoader(int i, Bundle bundle) {
        // Range and filter come from the loader arguments rather than the fields, so the query
        // matches the state saved when this load was started.
        DataRange range = DataRange.fromBundle(bundle);
        Filter filter = Filter.fromBundle(bundle);
        SqlSelectBuilder summaryQuery = filter.buildSummaryQuery(getActivity(), range);
        return new CursorListLoader(getActivity(), summaryQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, Cursor[] result) {
        int loaderId = loader.getId();
        // Only the main loader reports here; contacts and networks results go to their own
        // callback objects. While the stub is still present, shouldSkipCursors inflates it and
        // binds the result through dispatchLoad, so bindMain is not called twice.
        if (loaderId == mainLoaderId) {
            if (!shouldSkipCursors(result, 1)) {
                bindMain(result);
            }
        }
    }

    /**
     * Dispatch to the proper binder once the view has been inflated from the stub:
     * 1 binds the chart, 2 the top contacts and 3 the top networks.
     */
    private void dispatchLoad(Cursor[] result, int loaderId) {
        // Results arriving after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        // These cases are fixed codes passed by the caller of shouldSkipCursors, not the hashed
        // loader ids.
        switch (loaderId) {
            case 1:
                bindMain(result);
                break;
            case 2:
                bindContacts(result);
                break;
            case 3:
                bindNetworks(result);
                break;
        }
    }

    private void bindMain(Cursor[] result) {
        // Binds only when FormatUtils.allOpen accepts the cursors; then the first cursor feeds the
        // chart and the cross-fade reverses the pair used in reloadAll.
        if (FormatUtils.allOpen(result)) {
            Cursor cursor = result[0];
            bindChart(cursor);
            ViewUtils.crossFade(getView(), R.id.fragment_sms, R.id.progress_bar_main);
        }
    }

    void bindContacts(Cursor[] result) {
        if (FormatUtils.allOpen(result)) {
            Cursor cursor = result[0];
            bindContactRows(cursor);
            ViewUtils.crossFade(getContactsContainer(), R.id.top_contacts, R.id.progress_bar);
        }
    }

    final void bindNetworks(Cursor[] result) {
        if (FormatUtils.allOpen(result)) {
            // The result array is read by position: index 0 holds the networks, 1 the summary and
            // 2 the carrier rows.
            Cursor carrierCursor = result[2];

            boolean isUnknownCarrier = false;
            if (carrierCursor.moveToFirst()) {
                ContentValues values = new ContentValues(1);
                DatabaseUtils.cursorStringToContentValues(carrierCursor, "carrier_name", values);

                // The carrier counts as unknown only when there is exactly one row and its
                // carrier_name is null; no rows or several rows leave it known.
                if (carrierCursor.getCount() == 1 && values.getAsString("carrier_name") == null) {
                    isUnknownCarrier = true;
                }
            }

            bindNetworkRows(result[0], result[1], isUnknownCarrier);
            ViewUtils.crossFade(getNetworksContainer(), R.id.top_networks, R.id.progress_bar);
        }
    }

    /**
     * Returns true when the caller must not bind: either there is no view yet, or this call has
     * just inflated the stub and bound the result itself. Returns false when the stub was inflated
     * earlier, meaning the caller binds directly.
     */
    final boolean shouldSkipCursors(Cursor[] result, int loaderId) {
        View view = getView();
        if (view == null) {
            return true;
        }

        View stub = view.findViewById(R.id.stub);
        if (stub != null) {
            stub = ((ViewStub) stub).inflate();
            bindViews(stub);
            dispatchLoad(result, loaderId);
            return true;
        } else {
            return false;
        }
    }
    private void bindNetworkRows(Cursor networkCursor, Cursor summaryCursor, boolean isUnknownCarrier) {
        View view = getView();
        if (view != null) {
            View emptyView = view.findViewById(R.id.emptyView);
            View viewAllButton = view.findViewById(R.id.viewAllNetworks);

            // An unknown carrier shows the empty view and hides the view-all button with
            // INVISIBLE, which keeps its space in the layout.
            if (isUnknownCarrier) {
                emptyView.setVisibility(View.VISIBLE);
                viewAllButton.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                viewAllButton.setVisibility(View.VISIBLE);
            }
        }

        // Rewinds before the loop because the cursor may already have been read; each row view
        // takes the next record and rows past the end are hidden, so a two-record cursor with
        // three rows hides the third.
        networkCursor.moveToPosition(-1);
        for (NetworkSummaryRow row : networkRows) {
            if (!networkCursor.moveToNext()) {
                row.hide();
            } else {
                row.show();
                row.setRange(range);
                row.setFilter(filter);
                row.bind(getActivity(), networkCursor, summaryCursor);
            }
        }
    }

    private void bindContactRows(Cursor cursor) {
        // Same pattern as the network rows: the cursor is rewound, and each row view beyond the
        // record count is hidden.
        cursor.moveToPosition(-1);
        for (SmsContactRow row : contactRows) {
            if (cursor.moveToNext()) {
                row.show();
                row.setFilter(filter);
                row.bind(getActivity(), cursor);
            } else {
                row.hide();
            }
        }
    }

    private void bindChart(Cursor cursor) {

        // One empty bar per hour of the day, indexed 0 to 23 by the hour column.
        List<Bar> barGroup = new ArrayList<Bar>();
        for(int i=0;i<24;i++){
            barGroup.add(new Bar());
        }

        Resources resources = getResources();
        int receivedColor = resources.getColor(R.color.holo_blue_light);
        int sentColor = resources.getColor(R.color.holo_green_light);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // The hour column must hold an integer from 0 to 23; anything else throws
            // NumberFormatException or IndexOutOfBoundsException.
            Bar bar = barGroup.get(Integer.parseInt(cursor.getString(cursor.getColumnIndex("hour"))));
            // Type 1 uses the received colour in section 1 and type 2 the sent colour in section
            // 0; rows of any other type leave the bar unchanged.
            switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                case 1:
                    bar.setSection(1, new Bar.Section(cursor.getInt(cursor.getColumnIndex("value")), receivedColor));
                    break;
                case 2:
                    bar.setSection(0, new Bar.Section(cursor.getInt(cursor.getColumnIndex("value")), sentColor));
                    break;
            }
        }

        // Rebuilds the same labels as the static hourLabels list.
        List<String> hoursLabels = new ArrayList<String>();
        for(int i=0;i<24;i++){
            if (i % 12 == 0) {
                hoursLabels.add("12");
            } else {
                hoursLabels.add((i % 12) + "");
            }
        }

        chartAnimator.setBars(getUserVisibleHint(),barGroup,12, hoursLabels, 6, 19);
    }

    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The range is read once before the switch; every filter case swaps the filter and reloads
        // all three sections.
        DataRange tempRange = this.range;

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_combined:
                item.setChecked(true);
                filter = CombinedFilter.getInstance();
                this.reloadAll(filter, tempRange, this, contactsCallbacks, networksCallbacks);
                break;
            case R.id.menu_received:
                item.setChecked(true);
                filter = ReceivedFilter.getInstance();
                this.reloadAll(filter, tempRange, this, contactsCallbacks, networksCallbacks);
                break;
            case R.id.menu_sent:
                item.setChecked(true);
                filter = SentFilter.getInstance();
                this.reloadAll(filter, tempRange, this, contactsCallbacks, networksCallbacks);
                break;
            default:
                // Unknown items fall through to the superclass, whose result is returned.
                handled = super.onOptionsItemSelected(item);
                break;

        }

        return handled;
    }

    private void loadContacts(Filter filter, DataRange range, LoaderCallbacks<Cursor[]> callbacks) {
        ViewUtils.crossFade(getContactsContainer(), R.id.progress_bar, R.id.top_contacts);

        Context context = getActivity();
        Bundle args = new Bundle();
        range.saveToBundle(args);
        filter.saveToBundle(args);
        // Destroying the previous id first stops results for the old filter or range; if the new
        // hash already names a loader it is destroyed too, since initLoader would otherwise reuse
        // that loader and its old data.
        getLoaderManager().destroyLoader(contactsLoaderId);
        // The id mixes the filter type, both range bounds in milliseconds and
        // callbacks.toString().
        contactsLoaderId = MiscUtils.hashOf(filter.getType(), range.getStartMillis(context), range.getEndMillis(context), callbacks.toString());
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager.getLoader(contactsLoaderId) != null) {
            loaderManager.destroyLoader(contactsLoaderId);
        }
        loaderManager.initLoader(contactsLoaderId, args, callbacks);
    }

    private void loadNetworks(Filter filter, DataRange range, LoaderCallbacks<Cursor[]> callbacks) {
        // Mirrors loadContacts for the network list, with its own id field and container.
        ViewUtils.crossFade(getNetworksContainer(), R.id.progress_bar, R.id.top_networks);

        Context context = getActivity();
        Bundle args = new Bundle();
        range.saveToBundle(args);
        filter.saveToBundle(args);
        getLoaderManager().destroyLoader(networksLoaderId);
        networksLoaderId = MiscUtils.hashOf(filter.getType(), range.getStartMillis(context), range.getEndMillis(context), callbacks.toString());
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager.getLoader(networksLoaderId) != null) {
            loaderManager.destroyLoader(networksLoaderId);
        }
        loaderManager.initLoader(networksLoaderId, args, callbacks);
    }

    private void reloadAll(Filter filter, DataRange range,
                           LoaderCallbacks<Cursor[]> summaryCallbacks,
                           LoaderCallbacks<Cursor[]> contactsCallbacks, LoaderCallbacks<Cursor[]> networksCallbacks) {

        // Shows the main progress bar before loading; getView() must be non-null here, which holds
        // when called from onViewCreated.
        ViewUtils.crossFade(getView(), R.id.progress_bar_main, R.id.fragment_sms);
        Bundle args = new Bundle();
        range.saveToBundle(args);
        filter.saveToBundle(args);
        Context context = getActivity();
        getLoaderManager().destroyLoader(mainLoaderId);
        // The main id uses a fixed string tag instead of a callback's string form.
        mainLoaderId = MiscUtils.hashOf(filter.getType(), range.getStartMillis(context), range.getEndMillis(context), "MessagingDetailFragment");
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager.getLoader(mainLoaderId) != null) {
            loaderManager.destroyLoader(mainLoaderId);
        }
        // The main load uses this fragment as its callbacks, so its results reach onLoadFinished;
        // the contacts and networks loads follow.
        loaderManager.initLoader(mainLoaderId, args, summaryCallbacks);
        loadContacts(filter, range, contactsCallbacks);
        loadNetworks(filter, range, networksCallbacks);
    }

    /**
     * Both container lookups require an existing view.
     */
    private View getNetworksContainer() {
        return getView().findViewById(R.id.top_networks_container);
    }

    private View getContactsContainer() {
        return getView().findViewById(R.id.top_contacts_container);
    }

    @Override
    public void setDataRange(DataRange range) {
        // Stores the new range and restarts all three loads with the current filter.
        this.range = range;
        this.reloadAll(filter, this.range, this, contactsCallbacks, networksCallbacks);
    }

}
