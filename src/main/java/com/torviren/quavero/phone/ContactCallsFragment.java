/*
 * Shows the top contacts by calls for one date range, contacts type and call-direction filter,
 * each read from the fragment arguments with a default. The first rows fill fixed views in a list
 * header and the remaining rows go to a cursor adapter below it. reloadContacts builds a loader id
 * from the current type, filter and range and restarts the loader; ContactCallsLoaderCallbacks
 * then fills both parts. Any change of filter in the menu or of type in the header spinner first
 * clears the list, then updates the shared field, then reloads.
 */
package com.torviren.quavero.phone;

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
import android.widget.Spinner;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.filters.phonefilters.CombinedFilter;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.filters.phonefilters.IncomingFilter;
import com.torviren.quavero.filters.phonefilters.OutgoingFilter;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.phone.contacttype.GossipContacts;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.ListLayoutHelper;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.ViewUtils;

/**
 * A fragment showing a list of several top contact items
 * for the period specified by the datarange argument.
 */
public class ContactCallsFragment  extends ListFragment {

    /**
     * A single callbacks object serves every loader this fragment starts, and it reads the
     * fragment's fields back when results arrive.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
            new ContactCallsLoaderCallbacks(this);
    View headerView;
    /**
     * Header slots filled in order with the first cursor rows; their count is also the offset the
     * list adapter skips.
     */
    TopContactViewHolder contactViews[];
    /**
     * Id of the loader started most recently; results from any other id are dropped by the
     * callbacks.
     */
    int loaderId;
    /**
     * Built in onViewCreated with no cursor and attached to the list in onActivityCreated; the
     * loader callbacks swap cursors into it.
     */
    ContactsCursorAdapter adapter;

    private ListLayoutHelper layoutHelper;


    protected DataRange dataRange;

    Filter filter;
    ContactsType contactsType;

    String carrierName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        contactsType = ContactsType.fromBundle(arguments);
        if (contactsType == null) {
            contactsType = GossipContacts.getInstance();
        }

        dataRange = DataRange.fromBundle(arguments);
        if (dataRange == null) {
            dataRange = DataRange.LAST_24_HOURS;
        }

        filter = Filter.fromBundle(arguments);
        if (filter == null) {
            filter = CombinedFilter.getInstance();
        }

        // With no "carrier_name" argument this stays null and the query is not narrowed by
        // carrier.
        carrierName = arguments.getString("carrier_name");

        setHasOptionsMenu(true);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_top_phone_contacts));

        layoutHelper = new ListLayoutHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated here, before the list exists, so that onActivityCreated can add
        // it to the list and the loader callbacks can fill its contact views.
        headerView = inflater.inflate(R.layout.view_all_header_view, null);
        contactViews = ViewUtils.findTopContactViews(headerView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setClipToPadding(false);
        setEmptyViewEnabled(true);
        // The adapter starts without a cursor and is not attached yet, so the list shows nothing
        // until onActivityCreated binds it and a load finishes.
        adapter = new ContactsCursorAdapter(getActivity(), null);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_filter_selection);
        // The filter's order is used as the index of its item in the submenu, so the order of
        // filter items in the menu resource must match the filters' orders.
        MenuItem child = item.getSubMenu().getItem(filter.getOrder());
        child.setChecked(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_phone, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Each filter branch clears the list and shows the empty view before swapping the
            // filter, so old rows are not shown while the new query loads.
            case R.id.menu_combined:
                item.setChecked(true);
                setEmptyViewEnabled(true);
                swapCursor(null);
                filter = CombinedFilter.getInstance();
                reloadContacts();
                break;
            case R.id.menu_incoming:
                item.setChecked(true);
                setEmptyViewEnabled(true);
                swapCursor(null);
                filter = IncomingFilter.getInstance();
                reloadContacts();
                break;
            case R.id.menu_outgoing:
                item.setChecked(true);
                setEmptyViewEnabled(true);
                swapCursor(null);
                filter = OutgoingFilter.getInstance();
                reloadContacts();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String baseTitle = getString(R.string.dashboard_detail_fragment_title_phone);
        // The title suffix is picked from the range names array by the range id, so that array's
        // order must follow the range ids.
        String range = getResources().getStringArray(R.array.data_selection_array)[dataRange.getId()];
        getActivity().setTitle(baseTitle + ":" + range);

        setupTopContactsSpinner();
        // The header is added before the adapter is set, as ListView on older platforms accepts
        // header views only before setAdapter.
        getListView().addHeaderView(headerView, null, false);
        bindAdapter(adapter);
        setListShown(true);
        reloadContacts();
        layoutHelper.register(getListView());
        layoutHelper.register(((BaseActivity)getActivity()).getActionBarToolbar());
    }


    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.setListTopPadding(getListView(), ViewUtils.getActionBarHeight(getActivity()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // List positions count the header view, while the adapter counts only its own rows, so the
        // header count is subtracted before the lookup.
        position -= getListView().getHeaderViewsCount();
        Cursor cursor = (Cursor)adapter.getItem(position);
        PhoneFragment.TopContact contact = PhoneFragment.TopContact.fromCursor(cursor);
        openContact(contact);
    }

    private void openContact(PhoneFragment.TopContact contact) {
        FragmentActivity activity = this.getActivity();
        IntentLauncher.openContactGraphWithType(activity, contact, contactsType);
    }

    private void bindAdapter(ListAdapter adapter) {
        if (this.getView() != null) {
            setListAdapter(adapter);
        }
    }

    private void setupTopContactsSpinner() {
        Spinner topContactsSpinner = (Spinner)headerView.findViewById(R.id.topContactsSpinner);
        // The spinner's current selection is taken from the contacts type, and its listener
        // reloads the list whenever the user picks another type.
        final ContactsTypeAdapter adapter = new AllContactsTypeAdapter(this, getActivity(), R.array.top_contacts_selection_array);
        topContactsSpinner.setAdapter(adapter);
        topContactsSpinner.setSelection(adapter.positionOf(contactsType));
        topContactsSpinner.setOnItemSelectedListener(new TopContactsSpinnerListener(this, adapter, topContactsSpinner));
    }

    final void reloadContacts() {
        Bundle bundle = new Bundle();
        contactsType.saveToBundle(bundle);
        filter.saveToBundle(bundle);
        // Different type, filter or range values give a different id, so each combination gets its
        // own loader; the fixed string takes part in the hash as well.
        int id = MiscUtils.hashOf(contactsType, filter.getOrder(),
                dataRange.getStartMillis(getActivity()),
                dataRange.getEndMillis(getActivity()),
                "ViewAllPhoneFragment");
        loaderId = id;
        LoaderManager lm = getLoaderManager();
        Loader loader = lm.getLoader(id);
        // An existing loader with this id is destroyed so that initLoader creates a new one and
        // queries again, instead of handing back its earlier result.
        if (loader != null) {
            lm.destroyLoader(id);
        }

        lm.initLoader(id, bundle, loaderCallbacks);
    }

    void swapCursor(Cursor c) {
        // Before bindAdapter has run there is no list adapter, and then nothing is swapped.
        CursorAdapter el = (CursorAdapter)getListAdapter();
        if (el != null) {
            el.swapCursor(c);
        }
    }

    /**
     * When enabled, the empty view is created once and added to the list's parent, then reused;
     * when disabled it is hidden and detached from the list.
     */
    void setEmptyViewEnabled(boolean visible) {
        ListView list = getListView();
        if (list != null) {
            if (visible) {
                View emptyView = list.getEmptyView();
                if (emptyView == null) {
                    emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
                    ((ViewGroup)getListView().getParent()).addView(emptyView);
                }
                list.setEmptyView(emptyView);
            } else {
                View emptyView = list.getEmptyView();
                if (emptyView!=null) emptyView.setVisibility(View.GONE);
                list.setEmptyView(null);
            }
        }
    }
}
