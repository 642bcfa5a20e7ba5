/*
 * Lists every SMS contact for a date range, a filter and optionally one carrier. The first rows go
 * into fixed SmsContactRow views inside a list header, and the rest go to SmsContactsAdapter.
 * ViewAllSmsLoaderCallbacks builds the query from this fragment's fields and fills both. Choosing
 * a filter in the options menu clears the list and restarts the loader under a new id. Tapping a
 * row opens that contact's graph.
 */
package com.torviren.quavero.sms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.filters.smsfilters.CombinedFilter;
import com.torviren.quavero.filters.smsfilters.Filter;
import com.torviren.quavero.filters.smsfilters.ReceivedFilter;
import com.torviren.quavero.filters.smsfilters.SentFilter;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.phone.PhoneFragment.TopContact;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.ListLayoutHelper;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.ViewUtils;

public class ViewAllSmsFragment extends ListFragment {

    /**
     * Never assigned here; it only serves as one input to the loader id hash.
     */
    protected int dataSelection;
    Filter filter;
    protected DataRange dataRange;
    String carrierName;
    /**
     * Id of the loader whose results are current; ViewAllSmsLoaderCallbacks ignores results from
     * any other id.
     */
    int loaderId;

    View headerView;

    private ListLayoutHelper listLayoutHelper;

    SmsContactsAdapter contactAdapter;

    /**
     * Its onCreateLoader reads filter, dataRange and carrierName from this fragment, not from the
     * loader bundle.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new ViewAllSmsLoaderCallbacks(this);

    /**
     * Header rows filled from the first cursor rows; their count becomes the offset for the list
     * adapter.
     */
    SmsContactRow[] rowBinders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The filter falls back to CombinedFilter and the range to the last 24 hours when the
        // arguments don't carry them.
        if(args != null) {
            filter = Filter.fromBundle(args);
        }
        dataRange = DataRange.fromBundle(args);
        if(dataRange == null) {
            dataRange = DataRange.LAST_24_HOURS;
        }

        if(filter == null) {
            filter = CombinedFilter.getInstance();
        }
        carrierName = args.getString("carrier_name");

        setHasOptionsMenu(true);
        listLayoutHelper = new ListLayoutHelper(getActivity());

        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_top_sms_contacts));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; onActivityCreated attaches it as a list header once the list
        // view exists.
        headerView = inflater.inflate(R.layout.view_all_sms_header_view, null);
        rowBinders = ViewUtils.findContactRows(headerView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets rows scroll under the top padding that onResume sets to the action bar height.
        getListView().setClipToPadding(false);
        listLayoutHelper.register(getListView());
        listLayoutHelper.register(((BaseActivity) getActivity()).getActionBarToolbar());
        setEmptyViewEnabled(true);
        // Starts with no cursor; the loader callback swaps one in.
        contactAdapter = new SmsContactsAdapter(getActivity(), null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.setListTopPadding(getListView(), ViewUtils.getActionBarHeight(getActivity()));
    }

    /**
     * Passing null empties the list. Nothing happens before an adapter has been set.
     */
    void swapCursor(Cursor cursor) {
        android.support.v4.widget.CursorAdapter adapter = (android.support.v4.widget.CursorAdapter) getListAdapter();
        if (adapter != null)
            adapter.swapCursor(cursor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String title = getString(R.string.dashboard_detail_fragment_title_sms);
        // The range id indexes the data_selection_array strings, so every id must fall within that
        // array.
        String subTitle = getResources().getStringArray(R.array.data_selection_array)[dataRange.getId()];
        getActivity().setTitle(title + ":" + subTitle);

        // The header is added before the adapter is set, which ListView requires on older Android
        // versions.
        getListView().addHeaderView(headerView, null, false);
        setAdapterIfReady(contactAdapter);
        // Starts the first load, after which setListShown(true) reveals the list.
        reloadWithFilter(filter);
        setListShown(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        SubMenu subMenu = menu.findItem(R.id.menu_filter_selection).getSubMenu();
        // The filter type is used as an index into the filter submenu, so types must match the
        // order of the menu items.
        subMenu.getItem(filter.getType()).setChecked(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_sms, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.menu_combined:
                // Each filter choice clears the current rows, shows the empty view while loading
                // and reloads with the new filter.
                item.setChecked(true);
                setEmptyViewEnabled(true);
                swapCursor(null);
                filter = CombinedFilter.getInstance();
                reloadWithFilter(filter);
                break;
            case R.id.menu_received:
                item.setChecked(true);
                setEmptyViewEnabled(true);
                swapCursor(null);
                filter = ReceivedFilter.getInstance();
                reloadWithFilter(filter);
                break;
            case R.id.menu_sent:
                item.setChecked(true);
                setEmptyViewEnabled(true);
                swapCursor(null);
                filter = SentFilter.getInstance();
                reloadWithFilter(filter);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The old loader is destroyed first. The id is then recomputed from dataSelection, filter
     * type, range bounds and a fixed tag, so each combination gets its own loader. initLoader
     * would reuse an existing loader with the same id, and its cached data, so any loader already
     * under the new id is destroyed to force a fresh query. The bundle is empty because the
     * callbacks read the fragment's fields.
     */
    private void reloadWithFilter(Filter filter) {
        Bundle bundle = new Bundle();
        getLoaderManager().destroyLoader(loaderId);
        loaderId = MiscUtils.hashOf(dataSelection, filter.getType(), dataRange.getStartMillis(getActivity()), dataRange.getEndMillis(getActivity()), "ViewAllSmsFragment");
        LoaderManager mgr = getLoaderManager();
        if (mgr.getLoader(loaderId) != null) {
            mgr.destroyLoader(loaderId);
        }
        mgr.initLoader(loaderId, bundle, loaderCallbacks);
    }

    /**
     * With show set to true, it reuses the list's empty view, or inflates one into the list's
     * parent the first time, and sets it. With false, it hides the current empty view and detaches
     * it from the list.
     */
    void setEmptyViewEnabled(boolean show) {
        View emptyView;
        ListView list = getListView();
        ViewGroup parent;
        if (list == null) return;
        if (show) {
            emptyView = list.getEmptyView();
            if (emptyView == null) {
                emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
                parent = (ViewGroup) getListView().getParent();
                parent.addView(emptyView);
            }
            list.setEmptyView(emptyView);
            return;
        }
        emptyView = list.getEmptyView();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        list.setEmptyView(null);
    }

    private void setAdapterIfReady(ListAdapter adapter) {
        // setListAdapter needs the fragment's view, so the call is skipped until the view exists.
        if (getView() != null) {
            setListAdapter(adapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // List positions count header views, so subtracting them gives the adapter index. With one
        // header, the first adapter row sits at position 1 and maps to 0.
        position -= getListView().getHeaderViewsCount();
        TopContact contact = TopContact.fromCursor((Cursor) contactAdapter.getItem(position));
        openContact(contact);
    }

    private void openContact(TopContact contact) {
        IntentLauncher.openTopContactGraph(getActivity(), contact);
    }
}
