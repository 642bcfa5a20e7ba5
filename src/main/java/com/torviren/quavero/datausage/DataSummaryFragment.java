/*
 * Shows mobile and Wi-Fi byte totals for the current date range in two circular summaries, plus up
 * to three top-app rows for the current filter. onViewCreated calls loadSummary, which starts a
 * summary loader handled by this fragment and a top-apps loader handled by TopAppsLoaderCallbacks.
 * The first result to arrive inflates the ViewStub, builds the views and binds itself; any later
 * result binds straight into the existing views. Each loader's id is a hash of the filter type and
 * range bounds and is kept in a field, so results from stale loaders are dropped. While the page
 * is visible and a network is connected, the handler runs UsageRefreshRunnable after
 * Constants.cacheDuration; onPause and hiding the page cancel it.
 */
package com.torviren.quavero.datausage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.TabbedActivity;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.animation.DayNightSummaryAnimationController;
import com.torviren.quavero.database.DbTable;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.filters.datafilters.CombinedFilter;
import com.torviren.quavero.filters.datafilters.DownloadedFilter;
import com.torviren.quavero.filters.datafilters.Filter;
import com.torviren.quavero.filters.datafilters.UploadedFilter;
import com.torviren.quavero.phone.DataRangeAware;
import com.torviren.quavero.util.Constants;
import com.torviren.quavero.util.DateUtils2;
import com.torviren.quavero.util.FontUtils;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.util.Logger;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.DayNightSummary;
import com.torviren.quavero.widget.UserImageCircle;

public class DataSummaryFragment extends Fragment implements LoaderCallbacks<Cursor[]>,
        OnClickListener, DataRangeAware {

    /**
     * Only a default: onAttach replaces it with the hosting TabbedActivity's range, and
     * setDataRange can change it later.
     */
    private DataRange range = DataRange.LAST_24_HOURS;

    /**
     * Set from the fragment arguments, else CombinedFilter; the options menu swaps it. Its getType
     * value also picks the checked submenu item.
     */
    private Filter filter;

    /**
     * daySummary shows mobile traffic and nightSummary Wi-Fi traffic; both stay null until the
     * stub is inflated and are cleared again in onDestroyView.
     */
    private DayNightSummaryAnimationController daySummary, nightSummary;

    /**
     * Three rows that bindTopAppRows fills in cursor order.
     */
    private TopAppRow[] topAppRows;

    /**
     * Id of the newest summary loader; handleLoadResult ignores results from any other id.
     */
    private int summaryLoaderId;
    /**
     * Package-private so TopAppsLoaderCallbacks can compare incoming results against the newest
     * top-apps loader.
     */
    int topAppsLoaderId;
    /**
     * A separate callbacks object, so the top-apps loader can run next to the summary loader; its
     * toString value goes into the loader id hash.
     */
    private LoaderManager.LoaderCallbacks<Cursor[]> topAppsCallbacks = new TopAppsLoaderCallbacks(this);

    /**
     * Bound to the looper of the thread that creates the fragment; UsageRefreshTask also posts to
     * it, so one removeCallbacksAndMessages call clears every pending refresh.
     */
    Handler handler = new Handler();
    /**
     * True between onStart and onStop; UsageRefreshTask reads it to decide whether to schedule the
     * next refresh.
     */
    boolean started = false;
    /**
     * A connectivity change re-runs scheduleRefresh, so a refresh gets scheduled once a connection
     * is available while the page is visible.
     */
    final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleRefresh(getUserVisibleHint());
        }
    };
    /**
     * One shared instance, so removing it or reposting it always targets the same pending refresh.
     */
    final Runnable refreshRunnable = new UsageRefreshRunnable(this);


    /**
     * Resolves the filter from the arguments, turns on the options menu and logs a screen event.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            filter = Filter.fromBundle(args);
        }
        if (filter == null) {
            filter = CombinedFilter.getInstance();
        }

        setHasOptionsMenu(true);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_data));
    }

    /**
     * The layout holds only a ViewStub and progress views; the real content is inflated once the
     * first load result arrives.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_data_usage_stub, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting the loaders here, rather than in onCreate, makes sure getView is non-null for
        // the crossFade calls inside loadSummary.
        loadSummary(filter, range, this, topAppsCallbacks);
    }


    /**
     * Returns true only for the call that finds and inflates the stub; that call binds the result
     * itself, and the caller binds the result only when this returns false. The loaderId argument
     * is the kind code 1 or 2 used by dispatchLoadResult, not a LoaderManager id.
     */
    boolean inflateStub(Cursor[] cursors, int loaderId) {
        View view = getView();
        if (view == null) {
            return false;
        }
        View child = view.findViewById(R.id.stub);
        if (child != null) {
            // ViewStub removes itself from the hierarchy when inflated, so later calls find no
            // stub and fall through to return false.
            View inflated = ((ViewStub)child).inflate();
            initViews(inflated);
            dispatchLoadResult(cursors, loaderId);
            return true;
        }

        return false;
    }

    /**
     * Wires the view-all button and builds the two summary controllers and the three row holders.
     * It must run before any bind method, because those read these fields.
     */
    private void initViews(View view) {
        view.findViewById(R.id.viewAll).setOnClickListener(this);
        daySummary = new DayNightSummaryAnimationController((DayNightSummary) view.findViewById(R.id.summaryCircleDay));
        daySummary.setBoundaryText(getString(R.string.mobile));

        nightSummary = new DayNightSummaryAnimationController((DayNightSummary) view.findViewById(R.id.summaryCircleNight));
        nightSummary.setBoundaryText(getString(R.string.wifi));

        topAppRows = new TopAppRow[] {
                new TopAppRow((UserImageCircle) view.findViewById(R.id.topUserCircle1),
                        (TextView) view.findViewById(R.id.name1),
                        (TextView) view.findViewById(R.id.upload1),
                        (TextView) view.findViewById(R.id.download1),
                        (TextView) view.findViewById(R.id.uploadedLabel1),
                        (TextView) view.findViewById(R.id.downloadedLabel1), view.findViewById(R.id.topAppRow1)),
                new TopAppRow((UserImageCircle) view.findViewById(R.id.topUserCircle2),
                        (TextView) view.findViewById(R.id.name2),
                        (TextView) view.findViewById(R.id.upload2),
                        (TextView) view.findViewById(R.id.download2),
                        (TextView) view.findViewById(R.id.uploadedLabel2),
                        (TextView) view.findViewById(R.id.downloadedLabel2), view.findViewById(R.id.topAppRow2)),
                new TopAppRow((UserImageCircle) view.findViewById(R.id.topUserCircle3),
                        (TextView) view.findViewById(R.id.name3),
                        (TextView) view.findViewById(R.id.upload3),
                        (TextView) view.findViewById(R.id.download3),
                        (TextView) view.findViewById(R.id.uploadedLabel3),
                        (TextView) view.findViewById(R.id.downloadedLabel3),view.findViewById(R.id.topAppRow3))
        };
    }

    public void onStart() {
        super.onStart();
        started = true;
    }

    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregisters the receiver registered in onResume and drops any pending refresh, so nothing is
     * scheduled while the fragment is paused.
     */
    public void onPause() {
        getActivity().unregisterReceiver(connectivityReceiver);
        cancelRefresh();
        super.onPause();
    }

    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager shows its first page before attaching it; the connectivity receiver registered
        // in onResume starts the refresh then.
        if (isVisibleToUser && isAdded()) {
            scheduleRefresh(isVisibleToUser);
        } else {
            cancelRefresh();
        }
    }

    /**
     * Schedules a refresh only when the page is visible and the active network is connected.
     * Clearing the handler first keeps at most one refresh pending. The first run comes after
     * Constants.cacheDuration; after that, UsageRefreshTask reposts every 10000 ms.
     */
    private void scheduleRefresh(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(refreshRunnable, Constants.cacheDuration);
                }
            }
        }
    }

    private void cancelRefresh() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The host must be a TabbedActivity, or the cast throws ClassCastException.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        range = ((TabbedActivity) activity).getDataRange();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // drop references to the destroyed views
        topAppRows = null;
        daySummary = null;
        nightSummary = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the view hierarchy state by hand
        if (getView() != null) {
            SparseArray<Parcelable> array = new SparseArray<Parcelable>();
            getView().saveHierarchyState(array);
            outState.putSparseParcelableArray("VIEW_STATE", array);
        }
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restore the view hierarchy state saved in onSaveInstanceState
        if (savedInstanceState != null && savedInstanceState.containsKey("VIEW_STATE")) {
            getView().restoreHierarchyState(savedInstanceState.getSparseParcelableArray("VIEW_STATE"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_data, menu);
        FontUtils.applyFont(menu.findItem(R.id.menu_filter_selection).getSubMenu(),
                getActivity(), "GOTHIC.ttf");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Uses filter.getType() as a position in the submenu, so type values must match the order
        // of the filter items in R.menu.fragment_data.
        menu.findItem(R.id.menu_filter_selection).getSubMenu().getItem(filter.getType()).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        DataRange dataRange = range;
        switch (item.getItemId()) {
            case R.id.menu_downloaded:
                item.setChecked(true);
                filter = DownloadedFilter.getInstance();
                loadSummary(filter, dataRange, this, topAppsCallbacks);
                break;
            case R.id.menu_uploaded:
                item.setChecked(true);
                filter = UploadedFilter.getInstance();
                loadSummary(filter, dataRange, this, topAppsCallbacks);
                break;
            case R.id.menu_combined:
                item.setChecked(true);
                filter = CombinedFilter.getInstance();
                loadSummary(filter, dataRange, this, topAppsCallbacks);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Shows the progress bar in the top-apps container, then swaps in a new loader. Hashing
     * callback.toString() ("TopAppsLoadersCallback") makes this id differ from the summary id for
     * the same filter and range.
     */
    private void loadTopApps(final Filter filter, final DataRange range,
                             final LoaderCallbacks<Cursor[]> callback) {
        ViewUtils.crossFade(getTopAppsContainer(), R.id.progress_bar, R.id.top_apps);
        final FragmentActivity activity = getActivity();

        Bundle loaderArgs = new Bundle();
        range.saveToBundle(loaderArgs);
        filter.saveToBundle(loaderArgs);

        final int loaderId = MiscUtils.hashOf(filter.getType(),
                range.getStartMillis(activity),
                range.getEndMillis(activity),
                callback.toString());
        // The previous loader is destroyed before its id is replaced, so its late results can no
        // longer reach the callbacks.
        getLoaderManager().destroyLoader(topAppsLoaderId);
        topAppsLoaderId = loaderId;
        LoaderManager manager = getLoaderManager();
        // initLoader reuses a live loader with the same id and does not query again. Destroying
        // that loader first forces onCreateLoader to build a fresh query.
        if(manager.getLoader(loaderId) != null) {
            manager.destroyLoader(loaderId);
        }
        manager.initLoader(loaderId, loaderArgs, callback);
    }

    /**
     * Same id scheme as loadTopApps, but tagged "DataSummaryFragment". It starts the summary
     * loader first and then the top-apps loader. getView must be non-null for the crossFade.
     */
    private void loadSummary(final Filter filter, final DataRange range,
                             final LoaderCallbacks<Cursor[]> callback,
                             final LoaderCallbacks<Cursor[]> topAppsCallback) {
       ViewUtils.crossFade(getView(), R.id.progress_bar_main, R.id.fragment_data_usage);

        Bundle loaderArgs = new Bundle();
        range.saveToBundle(loaderArgs);
        filter.saveToBundle(loaderArgs);
        final FragmentActivity activity = getActivity();
        final int loaderId = MiscUtils.hashOf(filter.getType(),
                range.getStartMillis(activity),
                range.getEndMillis(activity),
                "DataSummaryFragment");

        getLoaderManager().destroyLoader(summaryLoaderId);
        summaryLoaderId = loaderId;
        LoaderManager manager = getLoaderManager();
        if(manager.getLoader(loaderId) != null) {
            manager.destroyLoader(loaderId);
        }
        manager.initLoader(loaderId, loaderArgs, callback);
        loadTopApps(filter, range, topAppsCallback);
    }

    /**
     * Requires an existing view; the result is null until the stub holding the container has been
     * inflated.
     */
    private View getTopAppsContainer() {
        return getView().findViewById(R.id.top_apps_container);
    }

    @Override
    public void onClick(View v) {
        final Bundle b = new Bundle();
        final Intent intent = new Intent(getActivity(), FrameActivity.class);
        this.filter.saveToBundle(b);
        this.range.saveToBundle(b);
        intent.putExtras(b);
        intent.putExtra("HSHLayout", true);
        intent.putExtra("class_key", ViewAllDataFragment.class.getName());
        startActivity(intent);
        AnalyticsTracker.logEventWithCategory(getActivity(), getString(R.string.screen_data),
                StatsCategory.UsageStats.getLabel(), getString(R.string.action_view_all_data));
    }

    /**
     * Builds one row of four sums from the mobile bytes table over the half-open range [start,
     * end), with bounds converted to local timestamps. bytes_tx and bytes_rx sum all traffic, and
     * the mobile_ columns sum the mobile part; bindSummary derives Wi-Fi by subtraction. Only the
     * range is read from args.
     */
    public Loader<Cursor[]> onCreateLoader(int id, Bundle args) {
        final FragmentActivity activity = getActivity();
        DataRange range = DataRange.fromBundle(args);

        String start = Long.toString(DateUtils2.toLocalTimestamp(range.getStartMillis(activity)));
        String end = Long.toString(DateUtils2.toLocalTimestamp(range.getEndMillis(activity)));


        UsageDatabase db = UsageDatabase.getInstance(activity);
        DbTable table = db.mobileBytesTable;
        final SqlSelectBuilder sql = SqlSelectBuilder.create()
                .addColumn(String.format("SUM(%s) AS %s", "bytes_tx", "bytes_txs"))
                .addColumn(String.format("SUM(%s) AS %s", "bytes_rx", "bytes_rxs"))
                .addColumn(String.format("SUM(%s) AS %s", "mobile_bytes_tx", "mobile_bytes_txs"))
                .addColumn(String.format("SUM(%s) AS %s", "mobile_bytes_rx", "mobile_bytes_rxs"))
                .fromTable(table)
                .whereGreaterOrEqual("date", start).and().whereLessThan("date", end);

        return new CursorListLoader(activity, sql);
    }

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, final Cursor[] cursors) {
        handleLoadResult(loader, cursors);
    }

    /**
     * Results are dropped unless they come from the newest summary loader. The first accepted
     * result inflates the stub, which binds it; later ones bind directly.
     */
    public void handleLoadResult(Loader<Cursor[]> loader, final Cursor[] cursors) {
        if (loader.getId() == summaryLoaderId) {
            if (!inflateStub(cursors, 1)) {
                bindSummary(cursors);
            }
        }
    }

    // 1: summary result, 2: top apps result
    private void dispatchLoadResult(Cursor[] cursors, int loaderId) {
        // getString in the bind methods needs an attached fragment, so results are dropped once
        // the fragment is detached.
        if (isAdded()) {
            switch (loaderId) {
                case 1:
                    bindSummary(cursors);
                    break;
                case 2:
                    bindTopApps(cursors);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Example: mobile sums tx 1000 and rx 3000, and total sums tx 5000 and rx 9000. That gives
     * Wi-Fi tx 4000 and rx 6000. The weights are 3000/4000 = 0.75 for mobile and 6000/10000 = 0.6
     * for Wi-Fi. A zero total gives weight -1. With no row, both circles show "0" and "B".
     */
    private void bindSummary(final Cursor[] result) {
        if (FormatUtils.allOpen(result)) {
            final Cursor cursor = result[0];

            long mobileTx = 0, mobileRx = 0, mobileTotal = 0;
            long wifiTx = 0, wifiRx = 0,  wifiTotal = 0;
            String[] mobileSplit = new String[]{ "0","B" }, wifiSplit = new String[] {"0", "B" };

            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);

                // SUM returns NULL when no rows fall in the range, so each value passes through
                // MiscUtils.unboxLong before any arithmetic.
                mobileTx = MiscUtils.unboxLong(values.getAsLong("mobile_bytes_txs"));
                mobileRx = MiscUtils.unboxLong(values.getAsLong("mobile_bytes_rxs"));
                mobileTotal = mobileTx + mobileRx;
                // Splitting on a space expects formatBytes to return a number, a space and a unit.
                // Index 0 becomes the centre number and index 1 the unit text.
                mobileSplit = FormatUtils.formatBytes(mobileTx + mobileRx).split(" ");

                wifiTx = MiscUtils.unboxLong(values.getAsLong("bytes_txs")) - mobileTx;
                wifiRx = MiscUtils.unboxLong(values.getAsLong("bytes_rxs")) - mobileRx;
                wifiTotal = wifiTx + wifiRx;
                wifiSplit = FormatUtils.formatBytes(wifiTx + wifiRx).split(" ");

                // Rewinds the cursor so any later reader starts before the first row.
                cursor.moveToPosition(-1);
            }

            daySummary.setSecondaryCenterText(mobileSplit[1]);
            daySummary.setBottomText1(getString(R.string.downloaded, FormatUtils.formatBytes(mobileRx)));
            daySummary.setBottomText2(getString(R.string.uploaded, FormatUtils.formatBytes(mobileTx)));
            float mobileWeight = mobileTotal == 0 ? -1 : (float) (mobileRx / (double) mobileTotal);
            // The number part is parsed as a float and truncated toward zero, so a value part of
            // 1.5 is shown as 1.
            daySummary.setData(getUserVisibleHint(), (int) Float.parseFloat(mobileSplit[0]),
                    mobileWeight, 45f);

            nightSummary.setSecondaryCenterText(wifiSplit[1]);
            nightSummary.setBottomText1(getString(R.string.downloaded, FormatUtils.formatBytes(wifiRx)));
            nightSummary.setBottomText2(getString(R.string.uploaded, FormatUtils.formatBytes(wifiTx)));
            float wifiWeight = wifiTotal == 0 ? -1 : (float) (wifiRx / (double) wifiTotal);
            nightSummary.setData(getUserVisibleHint(), (int) Float.parseFloat(wifiSplit[0]),
                    wifiWeight, 135f);

            // Reversing the crossFade arguments hides progress_bar_main and reveals the content.
            ViewUtils.crossFade(getView(), R.id.fragment_data_usage, R.id.progress_bar_main);
        }
    }

    /**
     * Package-private so TopAppsLoaderCallbacks can bind directly once the stub already exists.
     */
    final void bindTopApps(final Cursor[] result) {
        if (FormatUtils.allOpen(result)) {
            final Cursor cursor = result[0];
            bindTopAppRows(cursor);
            ViewUtils.crossFade(getTopAppsContainer(), R.id.top_apps, R.id.progress_bar);
        }
    }

    /**
     * Moves through the cursor once, one row per record. Rows without a record are hidden: with
     * two records, rows 1 and 2 show and row 3 is set to GONE. The filter is set before bind
     * because TopAppRow.bind hands its work to the filter.
     */
    private void bindTopAppRows(final Cursor cursor) {
        cursor.moveToPosition(-1);
        for (TopAppRow row : topAppRows) {
            if (!cursor.moveToNext()) {
                row.hideRow();
                continue;
            }
            row.showRow();
            row.setFilter(filter);
            row.bind(getActivity(), cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {}



    /**
     * The range is stored even when nothing reloads, so the next onViewCreated uses it. Loaders
     * restart only when both activity and view exist; without an activity, an error is logged.
     */
    @Override
    public void setDataRange(final DataRange range) {
        this.range = range;
        if (getActivity() != null) {
            if (getView() != null) {
                loadSummary(this.filter, this.range, this, topAppsCallbacks);
            }
        } else {
            Logger.error("ERROR:", "update called by ViewPager when not attached");
        }
    }
}
