/*
 * Lists apps with their data usage for one filter (combined, uploaded or downloaded) and one time
 * range, both read from the arguments. A loader delivers a cursor: its first three rows fill the
 * header's top-app rows and the rest reach the list through an OffsetCursorWrapper. While the page
 * is visible and a network is connected, a handler runs DataRefreshRunnable after
 * Constants.cacheDuration, and DataRefreshTask then repeats every 10 seconds while the fragment is
 * started. Pausing or hiding the page clears the pending refresh. Choosing a filter in the menu
 * clears the list and restarts the loader under a new id.
 */
package com.torviren.quavero.datausage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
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
import com.torviren.quavero.CursorLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.filters.datafilters.CombinedFilter;
import com.torviren.quavero.filters.datafilters.DownloadedFilter;
import com.torviren.quavero.filters.datafilters.Filter;
import com.torviren.quavero.filters.datafilters.UploadedFilter;
import com.torviren.quavero.util.Constants;
import com.torviren.quavero.util.ListLayoutHelper;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.UserImageCircle;

/**
 * ViewAllDataFragment lists all the apps with its cumulative data usage.
 */
public class ViewAllDataFragment extends ListFragment implements
                                                      LoaderManager.LoaderCallbacks<Cursor> {

    protected DataRange dataRange;
    /**
     * Shared with DataRefreshTask, which reposts refreshRunnable on it; cancelRefresh clears every
     * message on it.
     */
    Handler handler = new Handler();
    private View headerView;
    /**
     * DataRefreshTask reads this to stop rescheduling once onStop has run.
     */
    boolean isStarted = false;
    final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    final Runnable refreshRunnable = new DataRefreshRunnable(this);
    private ListLayoutHelper listHelper;
    private Filter filter;
    private TopAppsAdapter adapter;
    /**
     * Three header rows, filled in cursor order by bindCursor and set to null in onDestroyView.
     */
    private TopAppRow[] topAppRows;
    /**
     * Only loader callbacks carrying this id are bound, so results from a loader replaced by
     * reloadData are ignored.
     */
    private int loaderId;
    private Handler delayHandler = new Handler();

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Arguments may carry a filter; when they don't, or it can't be read, the combined
            // filter is used.
            filter = Filter.fromBundle(args);
        }
        if (filter == null) {
            filter = CombinedFilter.getInstance();
        }

        dataRange = DataRange.fromBundle(getArguments());
        if (dataRange == null) {
            dataRange = DataRange.LAST_24_HOURS;
        }

        // setting title
        String pageTitle[] = getActivity().getResources()
                .getStringArray(R.array.data_selection_array);


        // dataRange.getId() indexes data_selection_array, so each range id must be a valid index
        // into that array.
        getActivity().setTitle(
                this.getString(R.string.dashboard_detail_fragment_title_data) + ":" + pageTitle[
                        dataRange.getId()]);

        setHasOptionsMenu(true);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_top_apps));
        listHelper = new ListLayoutHelper(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_data, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem filterMenu = menu.findItem(R.id.menu_filter_selection);
        // filter.getType() is used as the submenu item index, so filter types must follow the
        // order of the filter items in fragment_data.
        filterMenu.getSubMenu().getItem(filter.getType()).setChecked(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pads the list by the action bar height; with clipToPadding off (set in onViewCreated)
        // rows can scroll under the bar.
        ViewUtils.setListTopPadding(getListView(), ViewUtils.getActionBarHeight(getActivity()));
        // Registered here and unregistered in onPause, so the receiver is only active while the
        // fragment is resumed.
        getActivity().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(connectivityReceiver);
        // Drops any pending refresh so no data refresh is queued from this fragment while it is
        // paused.
        cancelRefresh();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * Showing inflates empty_view only the first time and adds it beside the list in the list's
     * parent. Hiding makes it GONE and detaches it from the list.
     */
    private void setEmptyViewShown(boolean shown) {
        ListView listView = getListView();
        if (listView != null) {
            if (shown) {
                View emptyView = listView.getEmptyView();
                if (emptyView == null) {
                    emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view,
                            null);
                    ((ViewGroup) getListView().getParent()).addView(emptyView);
                }

                listView.setEmptyView(emptyView);
            } else {
                View emptyView = listView.getEmptyView();
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                listView.setEmptyView(null);
            }

        }
    }

    /**
     * setListAdapter needs the fragment's view, so nothing is set before onCreateView has returned
     * one.
     */
    private void setAdapterIfReady(ListAdapter listAdapter) {
        if (getView() != null) {
            setListAdapter(listAdapter);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible starts the refresh cycle, and becoming hidden cancels it.
        if (isVisibleToUser) {
            scheduleRefresh(isVisibleToUser);
        } else {
            cancelRefresh();
        }
    }

    /**
     * Does nothing unless updateAhead is true and an active network is connected. Clearing the
     * handler first keeps a single refresh pending; the first refresh waits
     * Constants.cacheDuration.
     */
    final void scheduleRefresh(boolean updateAhead) {
        if (updateAhead) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(refreshRunnable, Constants.cacheDuration);
                }
            }
        }
    }

    private void cancelRefresh() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Each filter item marks itself checked, shows the empty view, and removes the old
            // rows from the list before the loader restarts with the new filter. The header rows
            // keep their old values until bindCursor runs.
            case R.id.menu_combined:
                item.setChecked(true);
                setEmptyViewShown(true);
                swapCursor(null);
                filter = CombinedFilter.getInstance();
                reloadData();
                break;
            case R.id.menu_uploaded:
                item.setChecked(true);
                setEmptyViewShown(true);
                swapCursor(null);
                filter = UploadedFilter.getInstance();
                reloadData();
                break;
            case R.id.menu_downloaded:
                item.setChecked(true);
                setEmptyViewShown(true);
                swapCursor(null);
                filter = DownloadedFilter.getInstance();
                reloadData();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; onViewCreated attaches it as the list header.
        headerView = inflater.inflate(R.layout.view_all_apps_header_view, null);
        // Three slots, matching the header layout's ids with suffixes 1 to 3.
        topAppRows = new TopAppRow[3];

        topAppRows[0] = new TopAppRow(
                (UserImageCircle) headerView.findViewById(R.id.topUserCircle1),
                (TextView) headerView.findViewById(R.id.name1),
                (TextView) headerView.findViewById(R.id.upload1),
                (TextView) headerView.findViewById(R.id.download1),
                (TextView) headerView.findViewById(R.id.uploadedLabel1),
                (TextView) headerView.findViewById(R.id.downloadedLabel1),
                headerView.findViewById(R.id.topAppRow1));


        topAppRows[1] = new TopAppRow(
                (UserImageCircle) headerView.findViewById(R.id.topUserCircle2),
                (TextView) headerView.findViewById(R.id.name2),
                (TextView) headerView.findViewById(R.id.upload2),
                (TextView) headerView.findViewById(R.id.download2),
                (TextView) headerView.findViewById(R.id.uploadedLabel2),
                (TextView) headerView.findViewById(R.id.downloadedLabel2),
                headerView.findViewById(R.id.topAppRow2));

        topAppRows[2] = new TopAppRow(
                (UserImageCircle) headerView.findViewById(R.id.topUserCircle3),
                (TextView) headerView.findViewById(R.id.name3),
                (TextView) headerView.findViewById(R.id.upload3),
                (TextView) headerView.findViewById(R.id.download3),
                (TextView) headerView.findViewById(R.id.uploadedLabel3),
                (TextView) headerView.findViewById(R.id.downloadedLabel3),
                headerView.findViewById(R.id.topAppRow3));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets rows draw inside the top padding applied in onResume.
        getListView().setClipToPadding(false);

        listHelper.register(getListView());
        listHelper.register(((BaseActivity) getActivity()).getActionBarToolbar());
        // The empty view stays up until bindCursor receives the first result.
        setEmptyViewShown(true);
        // The header is added before the adapter is set, as ListView requires on older platform
        // versions. Passing false makes the header not selectable.
        getListView().addHeaderView(headerView, null, false);

        adapter = new TopAppsAdapter(getActivity());
        setAdapterIfReady(adapter);
        reloadData();
    }

    /**
     * The loader id hashes the filter type with the range's current start and end, so a new time
     * window gets a new id. The previous loader and an existing loader with the same id are
     * destroyed first, so initLoader builds a fresh one instead of returning its earlier results.
     */
    private void reloadData() {
        Bundle args = new Bundle();
        // The loader reads filter and range back from these arguments in onCreateLoader, not from
        // the fields.
        filter.saveToBundle(args);
        dataRange.saveToBundle(args);
        int previousLoaderId = loaderId;
        loaderId = MiscUtils.hashOf(filter.getType(), dataRange.getStartMillis(getActivity()),
                dataRange.getEndMillis(getActivity()), "ViewAllDataFragment");
        LoaderManager loaderManager = getLoaderManager();
        if (previousLoaderId != loaderId && loaderManager.getLoader(previousLoaderId) != null) {
            loaderManager.destroyLoader(previousLoaderId);
        }
        if (loaderManager.getLoader(loaderId) != null) {
            loaderManager.destroyLoader(loaderId);
        }
        loaderManager.initLoader(loaderId, args, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list adapter wraps the header, so position 0 is headerView itself; its saved view
        // states are restored into it.
        if (savedInstanceState != null) {
            ListView listView = getListView();
            listView.getAdapter().getView(0, null, listView)
                    .restoreHierarchyState(savedInstanceState.getSparseParcelableArray("headerState"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getView() != null) {
            ListView listView = getListView();
            SparseArray<Parcelable> headerState = new SparseArray<Parcelable>();
            // Same header lookup as in onActivityCreated: getView(0) returns headerView, whose
            // view hierarchy state is saved under "headerState".
            listView.getAdapter().getView(0, null, listView).saveHierarchyState(headerState);
            outState.putSparseParcelableArray("headerState", headerState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        topAppRows = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Built from the loader arguments, so a loader reflects the filter and range that were
        // current when reloadData ran.
        Filter filter = Filter.fromBundle(args);
        DataRange dataRange = DataRange.fromBundle(args);

        SqlSelectBuilder query = filter.buildQuery(getActivity(), dataRange, -1);

        return new CursorLoader(getActivity(), query);
    }

    public void bindCursor(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Stale loaders are skipped. The cursor is rewound to before its first row because the
        // same cursor can be delivered again after being read.
        if (cursorLoader.getId() == loaderId) {
            cursor.moveToPosition(-1);
            // With 5 rows, rows 0 to 2 fill the header and the cursor stops on row 2. The wrapper
            // with offset 3 then gives the list rows 3 and 4. With 2 rows, the third moveToNext
            // fails, that header row is hidden and the cursor is after its last row.
            for (TopAppRow topAppRow : topAppRows) {
                if (!cursor.moveToNext()) {
                    topAppRow.hideRow();
                } else {
                    topAppRow.showRow();
                    topAppRow.setFilter(filter);
                    topAppRow.bind(getActivity(), cursor);
                }
            }
            adapter.setFilter(filter);
            Cursor offsetCursor =
                    cursor.isAfterLast() ? null : new OffsetCursorWrapper(cursor, topAppRows.length);
            adapter.swapCursor(offsetCursor);
            // The header's own empty view shows only when the query returned no rows.
            if (cursor.getCount() > 0) {
                headerView.findViewById(R.id.emptyView).setVisibility(View.GONE);
            }
            else {
                headerView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            }

            // Once data has arrived, the list's empty view is hidden, since the header now shows
            // the content or the no-data message.
            setEmptyViewShown(false);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Removes the cursor from the list adapter so the list stops reading it after the loader
        // resets.
        swapCursor(null);
    }

    private void swapCursor(Cursor cursor) {
        CursorAdapter listAdapter = (CursorAdapter) this
                .getListAdapter();
        // The list adapter is null until setAdapterIfReady has set it, so there is then no cursor
        // to replace.
        if (listAdapter != null) {
            listAdapter.swapCursor(cursor);
        }
    }
}
