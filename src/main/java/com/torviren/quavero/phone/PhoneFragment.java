/*
 * Each reload starts three loaders whose ids are hashes of their inputs. The main loader holds
 * hourly call totals, another the top contacts of the chosen ranking, and the third the top
 * networks. Whichever result arrives first inflates the stub through handleStub and binds only
 * itself; later results bind directly once the stub is gone. The filter, ranking and range fields
 * are shared with the contact and network callbacks and with the rows they bind. The options menu
 * and setDataRange both call reloadAll, which restarts all three loaders.
 */
package com.torviren.quavero.phone;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Spinner;
import android.widget.TextView;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.TabbedActivity;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.animation.DoubleBarChartAnimationController;
import com.torviren.quavero.filters.phonefilters.CombinedFilter;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.filters.phonefilters.IncomingFilter;
import com.torviren.quavero.filters.phonefilters.OutgoingFilter;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.phone.contacttype.GossipContacts;
import com.torviren.quavero.util.FontUtils;
import com.torviren.quavero.util.FormatUtils;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.ViewUtils;
import com.torviren.quavero.widget.DoubleBarChart;
import com.torviren.quavero.widget.DoubleBarChart.Bar;
import com.torviren.quavero.widget.TopNetworksSummaryCircle;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone tab: call time per hour of the day, the top three contacts of the chosen ranking and the
 * top three networks, for the tab's range and the incoming/outgoing/combined filter. The phone twin
 * of SmsFragment; its real layout is a stub inflated on the first result.
 */
public class PhoneFragment extends Fragment implements LoaderCallbacks<Cursor[]>, DataRangeAware {

    /**
     * The contact a row or graph is about, as it travels under the "contact" key.
     */
    public static class TopContact implements Parcelable {
        /**
         * Any of these three fields may be null when the cursor lacks the column.
         */
        public String displayName;
        public String lookupUri;
        public String normalizedNumber;

        /**
         * Fields are read in the order writeToParcel writes them: name, then lookup URI, then
         * number. Changing one order without the other would swap the values.
         */
        public static final Parcelable.Creator<TopContact> CREATOR = new Parcelable.Creator<TopContact>() {
            @Override
            public TopContact createFromParcel(Parcel in) {
                TopContact contact = new TopContact();
                contact.displayName = in.readString();
                contact.lookupUri = in.readString();
                contact.normalizedNumber = in.readString();
                return contact;
            }

            @Override
            public TopContact[] newArray(int size) {
                return new TopContact[size];
            }
        };

        /**
         * Reads the current row; a column the query lacks stays null.
         */
        public static TopContact fromCursor(Cursor cursor) {
            TopContact contact = new TopContact();
            contact.displayName = ViewUtils.getString(cursor, "display_name");
            contact.lookupUri = ViewUtils.getString(cursor, "lookup_uri");
            contact.normalizedNumber = ViewUtils.getString(cursor, "normalized_number");
            return contact;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(displayName);
            dest.writeString(lookupUri);
            dest.writeString(normalizedNumber);
        }
    }

    /**
     * This is the default ranking, and bindViews selects the spinner entry from it.
     */
    ContactsType contactsType = GossipContacts.getInstance();
    ContactsTypeAdapter contactsTypeAdapter;
    /**
     * Starts as combined. getOrder of the current filter is the index of the checked submenu item.
     */
    Filter filter = CombinedFilter.getInstance();
    /**
     * Replaced in onAttach by the host activity's range.
     */
    DataRange dataRange = DataRange.LAST_24_HOURS;
    /**
     * Package-private, so helper listeners can reload the contacts with these same callbacks.
     */
    final LoaderCallbacks<Cursor[]> contactsLoaderCallbacks = new TopContactsLoaderCallbacks(this);
    private final LoaderCallbacks<Cursor[]> networksLoaderCallbacks = new TopNetworksLoaderCallbacks(this);
    /**
     * Empty until bindViews, so binding networks before the stub is inflated touches no rows.
     */
    TopNetworkRow[] networkRows = new TopNetworkRow[0];
    /**
     * Filled by bindViews when the stub is inflated.
     */
    private TopContactViewHolder[] contactRows;
    private DoubleBarChartAnimationController chartAnimator;
    /**
     * Each id is recomputed on every reload. The previous value is kept so its loader can be
     * destroyed before the new one starts.
     */
    int contactsLoaderId;
    int networksLoaderId;
    private int mainLoaderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu carries the incoming, outgoing and combined filter choices.
        setHasOptionsMenu(true);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_phone));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a TabbedActivity; it supplies the initial range.
        dataRange = ((TabbedActivity) activity).getDataRange();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the stub layout is inflated here. handleStub inflates the real content when the
        // first result arrives.
        return inflater.inflate(R.layout.fragment_phone_stub, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads start once the view exists, because reloadAll cross-fades views found through
        // getView.
        reloadAll();
    }

    private void bindViews(View content) {
        DoubleBarChart chart = (DoubleBarChart) content.findViewById(R.id.dayNightChart);
        chart.setPeakValueFormatter(new AxisLabelFormatter(this));
        chartAnimator = new DoubleBarChartAnimationController(chart);
        ((TextView) content.findViewById(R.id.incomingLegend)).setText(R.string.incoming_label);
        ((TextView) content.findViewById(R.id.outgoingLegend)).setText(R.string.outgoing_label);

        contactRows = ViewUtils.findTopContactViews(content);
        // There is one row per NETWORK_IDS entry, and each entry holds seven view ids. Index 0 is
        // the circle, whose parent view serves as the row, followed by two plain views and four
        // text views.
        networkRows = new TopNetworkRow[ViewUtils.NETWORK_IDS.length];
        for (int i = 0; i < networkRows.length; i++) {
            int[] ids = ViewUtils.NETWORK_IDS[i];
            View circle = content.findViewById(ids[0]);
            networkRows[i] = new TopNetworkRow((View) circle.getParent(), (TopNetworksSummaryCircle) circle,
                    content.findViewById(ids[1]), content.findViewById(ids[2]), (TextView) content.findViewById(ids[3]),
                    (TextView) content.findViewById(ids[4]), (TextView) content.findViewById(ids[5]),
                    (TextView) content.findViewById(ids[6]));
        }

        Spinner spinner = (Spinner) content.findViewById(R.id.topContactsSpinner);
        contactsTypeAdapter = new ContactsTypeAdapter(getActivity(), R.array.top_contacts_selection_array);
        spinner.setAdapter(contactsTypeAdapter);
        // positionOf turns the current ranking into the spinner index, so a kept ranking stays
        // selected after the content is inflated.
        spinner.setSelection(contactsTypeAdapter.positionOf(contactsType));
        // Attached after the first layout, so setting up the spinner does not start a second load.
        spinner.post(new SpinnerListenerSetter(this, spinner));

        content.findViewById(R.id.viewAllContacts).setOnClickListener(new TopContactsClickListener(this));
        content.findViewById(R.id.viewAllNetworks).setOnClickListener(new TopNetworksClickListener(this));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_phone, menu);
        // The custom font is applied only to the filter submenu's items.
        FontUtils.applyFont(menu.findItem(R.id.menu_filter_selection).getSubMenu(), getActivity(), "GOTHIC.ttf");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The filter order is the index of its item in the submenu.
        menu.findItem(R.id.menu_filter_selection).getSubMenu().getItem(filter.getOrder()).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_incoming:
                filter = IncomingFilter.getInstance();
                break;
            case R.id.menu_outgoing:
                filter = OutgoingFilter.getInstance();
                break;
            case R.id.menu_combined:
                filter = CombinedFilter.getInstance();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Marking the item here, together with onPrepareOptionsMenu, keeps the checked entry in
        // line with the filter field.
        item.setChecked(true);
        reloadAll();
        return true;
    }

    @Override
    public void setDataRange(DataRange range) {
        dataRange = range;
        reloadAll();
    }

    private void reloadAll() {
        // Paired with the crossFade at the end of bindChart, which passes the same two ids in the
        // opposite order.
        ViewUtils.crossFade(getView(), R.id.progress_bar_main, R.id.fragment_phone);
        Context context = getActivity();
        Bundle args = new Bundle();
        dataRange.saveToBundle(args);
        filter.saveToBundle(args);
        // The old id must be destroyed before it is overwritten, or its loader would stay
        // registered. onLoadFinished also ignores any id other than the current one.
        getLoaderManager().destroyLoader(mainLoaderId);
        // Equal inputs give the same id. The final string argument is the only thing that differs
        // from the networks id, which is built from the same filter and range.
        mainLoaderId = MiscUtils.hashOf(filter.getOrder(), dataRange.getStartMillis(context), dataRange.getEndMillis(context), "PhoneFragment");
        restartLoader(mainLoaderId, args, this);
        // The contacts loader gets its own arguments, which add the ranking.
        loadTopContacts(filter, contactsType, dataRange, contactsLoaderCallbacks);

        ViewUtils.crossFade(getNetworksContainer(), R.id.progress_bar, R.id.top_networks);
        getLoaderManager().destroyLoader(networksLoaderId);
        // This id is built from the same inputs as the main id, with the callbacks' string form as
        // the last argument.
        networksLoaderId = MiscUtils.hashOf(filter.getOrder(), dataRange.getStartMillis(context), dataRange.getEndMillis(context), networksLoaderCallbacks.toString());
        restartLoader(networksLoaderId, args, networksLoaderCallbacks);
    }

    void loadTopContacts(Filter filter, ContactsType contactsType, DataRange dataRange, LoaderCallbacks<Cursor[]> callbacks) {
        ViewUtils.crossFade(getContactsContainer(), R.id.progress_bar, R.id.top_contacts);
        Context context = getActivity();
        Bundle args = new Bundle();
        dataRange.saveToBundle(args);
        filter.saveToBundle(args);
        contactsType.saveToBundle(args);
        getLoaderManager().destroyLoader(contactsLoaderId);
        // Including the ranking class means a change of ranking alone gives a new id.
        contactsLoaderId = MiscUtils.hashOf(contactsType.getClass(), filter.getOrder(), dataRange.getStartMillis(context), dataRange.getEndMillis(context), callbacks.toString());
        restartLoader(contactsLoaderId, args, callbacks);
    }

    /**
     * An existing loader with the same id is destroyed so initLoader runs a fresh query.
     */
    private void restartLoader(int id, Bundle args, LoaderCallbacks<Cursor[]> callbacks) {
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager.getLoader(id) != null) {
            loaderManager.destroyLoader(id);
        }
        loaderManager.initLoader(id, args, callbacks);
    }

    @Override
    public Loader<Cursor[]> onCreateLoader(int id, Bundle args) {
        // Filter and range are rebuilt from the arguments rather than read from the fields, so
        // each loader queries with the inputs it was started with.
        Filter filter = Filter.fromBundle(args);
        return new CursorListLoader(getActivity(), filter.buildQuery(getActivity(), DataRange.fromBundle(args)));
    }

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, Cursor[] result) {
        // When the stub is still present, handleStub binds the chart itself and returns true, so
        // bindChart runs here only once the content exists.
        if (loader.getId() == mainLoaderId && !handleStub(result, 1)) {
            bindChart(result);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {
    }

    /**
     * Inflates the stub on the first result and binds that result: 1 the chart, 2 the top
     * contacts, 3 the top networks. Returns false when the stub is already inflated, so the caller
     * binds; true without a view, so nothing is bound.
     */
    boolean handleStub(Cursor[] result, int code) {
        View view = getView();
        if (view == null) {
            // With no view there is nothing to bind, and returning true stops the caller.
            return true;
        }
        View stub = view.findViewById(R.id.stub);
        if (stub == null) {
            return false;
        }
        // ViewStub.inflate replaces the stub in the layout, so later calls no longer find it and
        // return false.
        bindViews(((ViewStub) stub).inflate());
        switch (code) {
            case 1:
                bindChart(result);
                break;
            case 2:
                onMainDataLoaded(result);
                break;
            case 3:
                onNetworksLoaded(result);
                break;
        }
        return true;
    }

    private void bindChart(Cursor[] result) {
        // Returns without binding when the fragment is detached or when allOpen rejects the
        // cursors.
        if (!isAdded() || !FormatUtils.allOpen(result)) {
            return;
        }
        Cursor cursor = result[0];
        List<Bar> bars = new ArrayList<Bar>();
        List<String> labels = new ArrayList<String>();
        // The loop makes 24 hourly bars with 12-hour labels: hour 0 gives "12", hour 12 gives "12"
        // and hour 13 gives "1".
        for (int i = 0; i < 24; i++) {
            bars.add(new Bar());
            labels.add(i % 12 == 0 ? "12" : Integer.toString(i % 12));
        }
        Resources resources = getResources();
        int incomingColor = resources.getColor(R.color.holo_blue_light);
        int outgoingColor = resources.getColor(R.color.holo_green_light);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // The hour is read as a string and used as a list index, so a non-numeric value, or
            // one outside 0 to 23, throws.
            Bar bar = bars.get(Integer.parseInt(cursor.getString(cursor.getColumnIndex("hour"))));
            int value = cursor.getInt(cursor.getColumnIndex("value"));
            // Type 1 (incoming) fills section 1 and type 2 (outgoing) fills section 0. Rows of any
            // other type are skipped.
            switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                case 1:
                    bar.setSection(1, new Bar.Section(value, incomingColor));
                    break;
                case 2:
                    bar.setSection(0, new Bar.Section(value, outgoingColor));
                    break;
            }
        }
        // The visibility hint is passed along with the bars, so the controller can tell whether
        // the tab is currently on screen.
        chartAnimator.setBars(getUserVisibleHint(), bars, 12, labels, 6, 19);
        ViewUtils.crossFade(getView(), R.id.fragment_phone, R.id.progress_bar_main);
    }

    /**
     * Binds the top contacts; slots without a row are hidden.
     */
    void onMainDataLoaded(Cursor[] result) {
        if (!isAdded() || !FormatUtils.allOpen(result)) {
            return;
        }
        Cursor cursor = result[0];
        // The cursor is rewound before the first row so that each moveToNext moves one row. For
        // example, two rows and three slots leave the third slot hidden.
        cursor.moveToPosition(-1);
        for (TopContactViewHolder row : contactRows) {
            if (cursor.moveToNext()) {
                row.show();
                // Filter and ranking are set before bind on every pass, because the same row
                // holders are reused across reloads.
                row.setFilter(filter);
                row.setContactsType(contactsType);
                row.bind(getActivity(), cursor);
            } else {
                row.hide();
            }
        }
        ViewUtils.crossFade(getContactsContainer(), R.id.top_contacts, R.id.progress_bar);
    }

    /**
     * result[0] holds the networks, result[1] their per-type sums and result[2] the carrier
     * groups of the contacts; a single group with no carrier name means carriers are unknown.
     */
    void onNetworksLoaded(Cursor[] result) {
        if (!isAdded() || !FormatUtils.allOpen(result)) {
            return;
        }
        Cursor carriers = result[2];
        boolean unknownCarrier = false;
        if (carriers.moveToFirst()) {
            ContentValues values = new ContentValues(1);
            DatabaseUtils.cursorStringToContentValues(carriers, "carrier_name", values);
            // This is true only for exactly one group whose carrier name is null. An empty cursor
            // leaves it false.
            unknownCarrier = carriers.getCount() == 1 && values.getAsString("carrier_name") == null;
        }
        getView().findViewById(R.id.emptyView).setVisibility(unknownCarrier ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE, so the link keeps its space in the layout while hidden.
        getView().findViewById(R.id.viewAllNetworks).setVisibility(unknownCarrier ? View.INVISIBLE : View.VISIBLE);

        Cursor networks = result[0];
        networks.moveToPosition(-1);
        for (TopNetworkRow row : networkRows) {
            if (networks.moveToNext()) {
                row.show();
                row.setContactsType(contactsType);
                row.setDataRange(dataRange);
                row.setFilter(filter);
                // Every row receives the same per-type sums cursor alongside its own network row.
                row.bind(getActivity(), networks, result[1]);
            } else {
                row.hide();
            }
        }
        ViewUtils.crossFade(getNetworksContainer(), R.id.top_networks, R.id.progress_bar);
    }

    private View getContactsContainer() {
        // Returns null once the view is gone, as the loaders can deliver after the view is
        // destroyed.
        return getView() == null ? null : getView().findViewById(R.id.top_contacts_container);
    }

    private View getNetworksContainer() {
        return getView() == null ? null : getView().findViewById(R.id.top_networks_container);
    }
}
