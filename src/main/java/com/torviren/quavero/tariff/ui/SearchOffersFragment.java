/*
 * Runs an offer search screen as a frame that holds one child list at a time: first the list of
 * offer types, then, pushed on the child back stack, the offers of the chosen type. Offers are
 * requested from TariffData.loadSubscribeFacets on every view creation and stored in mOffers.
 * Children read them through an OnOffersListener or from the parent, and onFacetsLoaded pushes
 * data that arrives late into the current child's SearchAdapter. Each SearchAdapter keeps a
 * carrier-filtered base list (mFilteredData) and the rows it shows (mSearchData); OffersFilter
 * narrows the first into the second by text. Row controls subscribe or unsubscribe through
 * SubscriptionUtils, gated on the selected plan being among the offer's parent packages.
 */
package com.torviren.quavero.tariff.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.tariff.subscription.SubscribedOfferDetail;
import com.torviren.quavero.tariff.subscription.SubscribedOffersActivity;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;
import com.torviren.quavero.util.CarrierResources;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.ListLayoutHelper;
import com.torviren.quavero.util.SubscribePrompt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Search offers screen: a list of offer types, each opening the list of its offers, with a text
 * search and a carrier filter in the options menu. The offers come from
 * TariffData.loadSubscribeFacets.
 */
public class SearchOffersFragment extends Fragment implements SearchOffersActivity.OnBackPressListener,
        TariffData.OnFacetsLoadListener {

    /**
     * Package type of the user's plan. When set, the text search keeps only offers of this type.
     */
    static String defaultPackageType;

    /**
     * Position in MainAdapter of the offer type whose list is shown.
     */
    int mSelectedOfferType;

    /**
     * All loaded offers. The list stays empty until onFacetsLoaded replaces the reference, so any
     * reader that calls too early gets an empty list.
     */
    private List<SubscriptionFacet> mOffers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value is read once per creation into a static field, so every OffersFilter sees it.
        // It is null when the preference is absent, and the filter then skips its package-type
        // test.
        defaultPackageType = TariffData.getPreferences(getActivity()).getString("selected_package_type", null);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_search_offers));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame gets an id so that the child transactions in onViewCreated and
        // addSearchFragment, and getCurrentFragment, can find it.
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.search_offers_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a restore the child fragment manager brings back the child that was showing, so a new
        // MainFragment is added only on first creation.
        if (savedInstanceState == null) {
            MainFragment mainFragment = new MainFragment();
            // The listener returns whatever mOffers holds when the child's onCreate calls it; if
            // the load has not finished by then, that list is empty.
            mainFragment.setOfferListener(new OnOffersListener() {
                @Override
                public List<SubscriptionFacet> getOffers() {
                    return mOffers;
                }
            });
            getChildFragmentManager().beginTransaction().replace(R.id.search_offers_frame, mainFragment).commit();
        }
        // This runs again after a restore as well. Results arrive through onFacetsLoaded or
        // onError.
        TariffData.loadSubscribeFacets(getActivity(), this);
    }

    @Override
    public void onFacetsLoaded(List<SubscriptionFacet> facets) {
        mOffers = facets;
        BaseFragment fragment = getCurrentFragment();
        // A child created before the facets arrived gets them now.
        if (fragment != null && fragment.getSearchAdapter() != null) {
            // A MainFragment gets every offer, while a SearchListFragment gets the subset for
            // mSelectedOfferType, recomputed from the new list. Passing true clears the adapter's
            // lists first, so a second load replaces rows instead of adding to them.
            fragment.getSearchAdapter().setData(fragment instanceof MainFragment ? facets
                    : getSelectedOffers(mSelectedOfferType), true);
        }
    }

    @Override
    public void onError(Exception e) {
        // The load can finish after the fragment has left its activity; in that case no toast is
        // shown.
        if (getActivity() != null) {
            // An IOException chooses the no-connectivity message; any other exception chooses the
            // generic one.
            Toast.makeText(getActivity(), e instanceof IOException
                    ? R.string.label_package_plans_comparison_error_no_connectivity
                    : R.string.label_package_plans_comparison_error_generic, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Children use this for the carrier dialog and for MainFragment.applyFilters, so they always
     * see all types.
     */
    List<SubscriptionFacet> getOffers() {
        return mOffers;
    }

    /**
     * Returns the offers of the type at this MainAdapter position and remembers the position.
     */
    List<SubscriptionFacet> getSelectedOffers(int type) {
        // The stored position lets onFacetsLoaded and SearchListFragment.applyFilters rebuild the
        // same subset later.
        mSelectedOfferType = type;
        // type must be 0 to 3, the indices of ITEMS. For example, 2 gives "Data", which matches
        // offer types "data" or "DATA"; an offer whose type is null never matches.
        String offerType = MainAdapter.ITEMS[type].type;
        List<SubscriptionFacet> selectedOffers = new ArrayList<>();
        for (SubscriptionFacet offer : mOffers) {
            if (offerType.equalsIgnoreCase(offer.type)) {
                selectedOffers.add(offer);
            }
        }
        return selectedOffers;
    }

    /**
     * The subset is captured once. A later load reaches the new child only through onFacetsLoaded.
     */
    void addSearchFragment(final List<SubscriptionFacet> offers) {
        SearchListFragment fragment = new SearchListFragment();
        fragment.setOfferListener(new OnOffersListener() {
            @Override
            public List<SubscriptionFacet> getOffers() {
                return offers;
            }
        });
        // Because of addToBackStack, onBackPress can pop this list and show the types list again.
        getChildFragmentManager().beginTransaction().replace(R.id.search_offers_frame, fragment)
                .addToBackStack(null).commit();
    }

    private BaseFragment getCurrentFragment() {
        // The cast assumes that every child placed in the frame extends BaseFragment. The result
        // is null until the first transaction has been committed.
        return (BaseFragment) getChildFragmentManager().findFragmentById(R.id.search_offers_frame);
    }

    /**
     * Back from an offer list returns to the offer types; back from the types leaves the screen.
     */
    @Override
    public boolean onBackPress() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // An empty child back stack means the types list is showing, so true lets the caller carry
        // out its own back action.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            return true;
        }
        // The popped list belongs to a type whose title MainFragment.onItemClick put on the
        // toolbar, so the activity title is restored.
        fragmentManager.popBackStack();
        ((BaseActivity) getActivity()).getActionBarToolbar().setTitle(getActivity().getTitle());
        return false;
    }

    /**
     * Request 4 (an offer detail changed a subscription) and 5 (the approval dialog confirmed)
     * redraw the shown offers.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment fragment = getCurrentFragment();
        // Any request code with RESULT_OK triggers a redraw. SearchAdapter.notifyDataSetChanged
        // also re-reads the selected plan name.
        if (resultCode == Activity.RESULT_OK && fragment != null) {
            fragment.getSearchAdapter().notifyDataSetChanged();
        }
    }

    /**
     * An offers list with the text search and the carrier filter of the options menu.
     */
    public abstract static class BaseFragment extends ListFragment implements SearchView.OnQueryTextListener {

        /**
         * Request code that ties the filter dialog's result back to onActivityResult below.
         */
        private static final int KEY_REQUEST_FILTER = 0;

        ListLayoutHelper mHideShowViews;
        BaseActivity mActivity;
        /**
         * The chosen carriers last for the life of this fragment and are passed to the dialog as
         * its preselection. They start empty.
         */
        private Set<String> mSelectedCarriers = new HashSet<>();

        public abstract SearchAdapter getSearchAdapter();

        abstract void onSearch(String query);

        abstract void applyFilters(Set<String> filters);

        public abstract void setOfferListener(OnOffersListener listener);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The cast requires the host to be a BaseActivity, whose toolbar the subclasses title
            // and register.
            mActivity = (BaseActivity) getActivity();
            mHideShowViews = new ListLayoutHelper(mActivity);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.fragment_search_offers, menu);
            ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(this);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Returning false leaves other menu items to other handlers.
            if (item.getItemId() != R.id.filter) {
                return false;
            }
            // A TreeSet sorts the carrier names and keeps each one once; offers with carriers B,
            // A, B give [A, B].
            SortedSet<String> carriers = new TreeSet<>();
            // The carriers come from all offers, even while a single type's list is showing.
            for (SubscriptionFacet offer : ((SearchOffersFragment) getParentFragment()).getOffers()) {
                carriers.add(offer.carrier);
            }
            // If no offers are loaded, no dialog opens, but the item still counts as handled.
            if (!carriers.isEmpty()) {
                DialogFilterFragment dialog = DialogFilterFragment.getFilterFragment(carriers, mSelectedCarriers);
                // The target fragment lets the dialog return its result to this fragment's
                // onActivityResult with KEY_REQUEST_FILTER.
                dialog.setTargetFragment(this, KEY_REQUEST_FILTER);
                dialog.show(getFragmentManager(), null);
            }
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == KEY_REQUEST_FILTER && resultCode == Activity.RESULT_OK) {
                // The dialog's list replaces the previous selection, and the HashSet keeps
                // duplicate names once. The extra must be present in data.
                mSelectedCarriers = new HashSet<>(data.getStringArrayListExtra(DialogFilterFragment.KEY_SELECTED_CARRIERS_LIST));
                applyFilters(mSelectedCarriers);
            }
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting and typing run the same search; returning true marks the event as
            // handled.
            onSearch(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            onSearch(newText);
            return true;
        }
    }

    /**
     * The offer types of the first list.
     */
    static class MainAdapter extends BaseAdapter {

        /**
         * The order fixes the positions that getSelectedOffers uses: 0 Call, 1 Sms, 2 Data, 3
         * Combo.
         */
        static final Item[] ITEMS = {new Item(R.string.label_call_offers, "Call"), new Item(R.string.label_sms_offers, "Sms"),
                new Item(R.string.label_data_offers, "Data"), new Item(R.string.label_combo_offers, "Combo")};

        private final LayoutInflater mInflater;

        MainAdapter(Activity activity) {
            mInflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return ITEMS.length;
        }

        @Override
        public Item getItem(int position) {
            return ITEMS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused. The root of simple_list_item_1 is a TextView, so the cast
            // holds.
            TextView view = (TextView) (convertView != null ? convertView
                    : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
            view.setText(ITEMS[position].title);
            return view;
        }

        /**
         * An offer type: its title and the type name that SubscriptionFacet.type holds.
         */
        static class Item {
            final int title;
            final String type;

            Item(int title, String type) {
                this.title = title;
                this.type = type;
            }
        }
    }

    /**
     * Types list that swaps to a SearchAdapter over all offers while a search query is not empty.
     */
    public static class MainFragment extends BaseFragment
            implements AdapterView.OnItemClickListener {

        private OnOffersListener mOnOffersListener;
        private MainAdapter mMainAdapter;
        private SearchAdapter mSearchAdapter;
        /**
         * This is true while mSearchAdapter is on the list, so later keystrokes only filter and do
         * not reset the adapter.
         */
        private boolean isSearchAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            mMainAdapter = new MainAdapter(getActivity());
            mSearchAdapter = new SearchAdapter(getActivity());
            // On first creation the parent sets the listener before the transaction commits. A
            // restored instance has no listener and gets its data only from onFacetsLoaded.
            if (mOnOffersListener != null) {
                mSearchAdapter.setData(mOnOffersListener.getOffers(), true);
            }
        }

        @Override
        public SearchAdapter getSearchAdapter() {
            return mSearchAdapter;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
                savedInstanceState) {
            return inflater.inflate(R.layout.fragment_search_offers_list, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mHideShowViews.register(getListView());
            mHideShowViews.register(mActivity.getActionBarToolbar());
            getListView().setEmptyView(view.findViewById(android.R.id.empty));
            getListView().setAdapter(mMainAdapter);
            getListView().setOnItemClickListener(this);
        }

        @Override
        void onSearch(String query) {
            // A query such as "a" starts an asynchronous filter and swaps in the search adapter; a
            // following "ab" only filters again. Clearing the text puts the types list back.
            if (query.length() > 0) {
                mSearchAdapter.getFilter().filter(query);
                if (!isSearchAdapter) {
                    isSearchAdapter = true;
                    getListView().setAdapter(mSearchAdapter);
                }
            } else {
                isSearchAdapter = false;
                getListView().setAdapter(mMainAdapter);
                // SearchAdapter.isEnabled is false for every row, so onItemClick, which casts to
                // MainAdapter.Item, only acts on type rows.
                getListView().setOnItemClickListener(this);
            }

        }

        @Override
        void applyFilters(Set<String> bundleType) {
            // The offers are read from the parent SearchOffersFragment again on every call.
            mSearchAdapter.applyFilters(((SearchOffersFragment) getParentFragment()).getOffers(), bundleType);
        }

        @Override
        public void setOfferListener(OnOffersListener listener) {
            mOnOffersListener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Positions here are MainAdapter positions, so the item is always a MainAdapter.Item.
            MainAdapter.Item searchOffersMainAdapterItem = (MainAdapter.Item)
                    adapterView.getAdapter().getItem(position);
            mActivity.getActionBarToolbar().setTitle(searchOffersMainAdapterItem.title);
            SearchOffersFragment fragment = (SearchOffersFragment) getParentFragment();
            // The position doubles as the type index. getSelectedOffers records it before the
            // offer list is pushed.
            fragment.addSearchFragment(fragment.getSelectedOffers(position));
        }
    }

    /**
     * The offers of one chosen type, with text search and the carrier filter applied to that
     * subset.
     */
    public static class SearchListFragment extends BaseFragment {
        private SearchAdapter mSearchAdapter;
        private OnOffersListener mOnOffersListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            mSearchAdapter = new SearchAdapter(getActivity());
            if (mOnOffersListener != null) {
                mSearchAdapter.setData(mOnOffersListener.getOffers(), true);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
                savedInstanceState) {
            return inflater.inflate(R.layout.fragment_search_offers_list, container, false);
        }

        @Override
        public SearchAdapter getSearchAdapter() {
            return mSearchAdapter;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mHideShowViews.register(getListView());
            mHideShowViews.register(mActivity.getActionBarToolbar());
            getListView().setAdapter(mSearchAdapter);
            getListView().setEmptyView(view.findViewById(android.R.id.empty));
            // The divider height is given in pixels.
            getListView().setDividerHeight(50);
        }

        @Override
        void onSearch(String search) {
            // An empty query makes OffersFilter show all of mFilteredData again.
            mSearchAdapter.getFilter().filter(search);

        }

        @Override
        void applyFilters(Set<String> filters) {
            SearchOffersFragment parentFragment = (SearchOffersFragment) getParentFragment();
            // The type subset is rebuilt from the parent's current offers before the carriers are
            // applied, so newly loaded offers are included.
            mSearchAdapter.applyFilters(parentFragment.getSelectedOffers(parentFragment.mSelectedOfferType), filters);
        }

        @Override
        public void setOfferListener(OnOffersListener listener) {
            mOnOffersListener = listener;
        }

        @Override
        public void onPause() {
            super.onPause();
            // The helper's views are reset whenever this list pauses.
            mHideShowViews.reset();
        }
    }

    public interface OnOffersListener {
        public List<SubscriptionFacet> getOffers();
    }

    /**
     * Rows for offers, each with a carrier colour and icon, the first detail item, a detail link,
     * a subscribe label and a checkbox. getCount and getItem read only mSearchData.
     */
    static class SearchAdapter extends BaseAdapter implements Filterable, SubscribedOffersActivity.ReloadListener {
        private final LayoutInflater mInflater;
        Activity mContext;

        /**
         * The last full input given to setData or applyFilters.
         */
        private List<SubscriptionFacet> mOriginalData = new ArrayList<>();
        /**
         * The carrier-filtered base that OffersFilter searches. It is replaced with a new list
         * rather than changed in place.
         */
        List<SubscriptionFacet> mFilteredData = new ArrayList<>();
        /**
         * The rows on screen. publishResults replaces this list with each filter result.
         */
        List<SubscriptionFacet> mSearchData = new ArrayList<>();

        /**
         * Read at construction and before every redraw. Empty means no plan is selected, which the
         * subscribe label treats as allowed and the checkbox treats as a prompt.
         */
        String selectedPlanName;


        public SearchAdapter(Activity searchOffersFragment) {
            this.mInflater = LayoutInflater.from(searchOffersFragment);
            mContext = searchOffersFragment;
            selectedPlanName = TariffData.getSelectedPlanName(mContext);

        }

        @Override
        public int getCount() {
            return mSearchData.size();
        }

        @Override
        public SubscriptionFacet getItem(int i) {
            return mSearchData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public void reload() {
            // Called after a subscription change: it shows a toast, reloads the bill model and
            // redraws with a fresh plan name.
            Toast.makeText(mContext, R.string.msg_affect_current_bill, Toast.LENGTH_SHORT).show();
            TariffData.loadSubscribedBillModelSafely(mContext, null, true);
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            // Whole rows take no clicks; only the link, label and checkbox inside them react.
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder searchOffersHolder;
            // A new row gets a Holder in its tag, while a recycled row reuses the tag it already
            // has.
            if (view == null) {
                view = mInflater.inflate(R.layout.row_search_offers, viewGroup, false);
                searchOffersHolder = new Holder(this, view);
                view.setTag(searchOffersHolder);
            }
            searchOffersHolder = (Holder) view.getTag();
            final SubscriptionFacet offerFacet = getItem(i);
            String title=offerFacet.offerName;
            // A null or empty offer name shows as an empty title.
            searchOffersHolder.title.setText(TextUtils.isEmpty(title) ? "" : title);
            searchOffersHolder.title.setBackgroundColor(mContext.getResources().getColor(CarrierResources.getCarrierColor(offerFacet.carrier)));
            // Only the first tariff detail item is shown, so each offer needs at least one.
            searchOffersHolder.detail.setText(mContext.getString(R.string.offer_detail_x_y, offerFacet.tariffDetailItems[0].item, offerFacet.tariffDetailItems[0].value));
            // The listener is removed before setChecked, so binding a recycled row does not add or
            // delete a subscription for the offer it showed before.
            searchOffersHolder.checkBox.setOnCheckedChangeListener(null);

            // The checkbox state and the label both follow the stored subscriptions for this offer
            // name.
            if (SubscriptionUtils.isAlreadySubscribe(offerFacet.offerName, mContext)) {
                searchOffersHolder.subscribeView.setText(R.string.label_Unsubscribe);
                searchOffersHolder.checkBox.setChecked(true);
            } else {
                searchOffersHolder.checkBox.setChecked(false);
                searchOffersHolder.subscribeView.setText(R.string.label_Subscibe);
            }

            // The tag carries the offer to the single shared listener below.
            searchOffersHolder.checkBox.setTag(offerFacet);
            searchOffersHolder.checkBox.setOnCheckedChangeListener(mCheckedChangeListener);


            searchOffersHolder.showDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentLauncher.openOfferDetail(mContext, offerFacet);
                }
            });

            searchOffersHolder.subscribeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // binarySearch needs sorted input, so the packages are copied and sorted. For
                    // example, ["Gold","Basic"] becomes ["Basic","Gold"]: plan "Gold" gives index
                    // 1 and is allowed, while "Silver" gives a negative index and shows the
                    // not-available toast.
                    String[] parentPackages = new String[offerFacet.parentPackages.size()];
                    parentPackages = offerFacet.parentPackages.toArray(parentPackages);
                    Arrays.sort(parentPackages);
                    if (TextUtils.isEmpty(selectedPlanName) || Arrays.binarySearch(parentPackages, selectedPlanName) >= 0) {


                        // The current label decides the action: text equal to "Subscribe"
                        // subscribes, and any other text unsubscribes with this adapter as the
                        // ReloadListener.
                        if(((TextView)v).getText().equals("Subscribe")){
                            SubscriptionUtils.subscribeOffer(offerFacet, mContext);
                            AnalyticsTracker.logEventWithCategory(mContext,mContext.getString(R.string.screen_search_offers), StatsCategory.Bundles.getLabel(),mContext.getString(R.string.action_offers_subscription));
                        }else{
                            SubscriptionUtils.unSubscribeOffer(offerFacet, mContext, SearchAdapter.this);
                            AnalyticsTracker.logEventWithCategory(mContext,mContext.getString(R.string.screen_search_offers), StatsCategory.Bundles.getLabel(),mContext.getString(R.string.action_offers_unsubscription));
                        }

                    } else
                        Toast.makeText(mContext, R.string.msg_offer_not_available, Toast.LENGTH_SHORT).show();
                }
            });

            // A resource id above zero counts as found. Otherwise the image is cleared so a
            // recycled row does not keep the previous carrier's icon.
            int iconResource = CarrierResources.getCarrierIcon(offerFacet.carrier);

            if (iconResource > 0) {
                searchOffersHolder.carrierType.setImageResource(iconResource);
            } else {
                searchOffersHolder.carrierType.setImageDrawable(null);
            }

            return view;
        }

        /**
         * One listener serves every row; the offer comes from the checkbox tag.
         */
        private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                SubscriptionFacet offerFacet = (SubscriptionFacet) b.getTag();
                // With no plan selected, the subscription prompt is shown and the box is unchecked
                // again.
                if (TextUtils.isEmpty(selectedPlanName)) {
                    SubscribePrompt.show(mContext);
                    b.setChecked(false);

                } else {
                    // Same sorted-array membership test as the subscribe label, shown in its
                    // worked example.
                    String[] parentPackages = new String[offerFacet.parentPackages.size()];
                    parentPackages = offerFacet.parentPackages.toArray(parentPackages);
                    Arrays.sort(parentPackages);
                    //now you can use binarySearch to get the index of the string
                    if (!TextUtils.isEmpty(selectedPlanName) && Arrays.binarySearch(parentPackages, selectedPlanName) < 0) {
                        Toast.makeText(mContext, R.string.msg_offer_not_available, Toast.LENGTH_SHORT).show();
                        b.setChecked(false);
                    } else {
                        // Checking stores the offer name with status "active", and unchecking
                        // deletes it by name. reload then redraws and reloads the bill.
                        if (isChecked)
                            SubscriptionUtils.addOffer(new SubscribedOfferDetail(offerFacet.offerName, "active"), mContext);
                        else
                            SubscriptionUtils.deleteOffer(offerFacet.offerName, mContext);
                        reload();
                    }
                }
            }
        };

        /**
         * With update true the lists are cleared first; with false they are appended to. For
         * example, three rows plus setData of two offers gives five with false and two with true.
         */
        public void setData(List<SubscriptionFacet> allOffers, boolean update) {
            if (update) {
                mOriginalData.clear();
                mSearchData.clear();
                mFilteredData = new ArrayList<>();
            }
            mOriginalData.addAll(allOffers);
            mSearchData.addAll(allOffers);
            // A new list is built rather than appending to the old one, so any earlier reference
            // to mFilteredData keeps its contents.
            List<SubscriptionFacet> filteredData = new ArrayList<>(mFilteredData);
            filteredData.addAll(allOffers);
            mFilteredData = filteredData;
            notifyDataSetChanged();


        }

        /**
         * Keeps the offers whose carrier equals one of the given names, each offer once. An empty
         * set leaves no rows, and any text query already applied is dropped.
         */
        public void applyFilters(List<SubscriptionFacet> allOffers, Set<String> bundleType) {
            // The given offers replace mOriginalData before the carrier test.
            mOriginalData.clear();
            mOriginalData.addAll(allOffers);
            List<SubscriptionFacet> offerList = new ArrayList<>();
            for (SubscriptionFacet originalOfferRow : mOriginalData) {
                // This is an exact name match. For carriers {A} and offers with carriers A, B, A,
                // two rows remain.
                if (bundleType.contains(originalOfferRow.carrier))
                    offerList.add(originalOfferRow);
            }
            // mFilteredData gets its own copy, so the later clear of mSearchData does not affect
            // it.
            mFilteredData = new ArrayList<>(offerList);
            mSearchData.clear();
            mSearchData.addAll(offerList);
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // The plan name is re-read before each redraw, so the subscribe checks use the current
            // selection.
            selectedPlanName = TariffData.getSelectedPlanName(mContext);
            super.notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            // One filter is kept, so a newer query replaces a pending one.
            if (mFilter == null) {
                mFilter = new OffersFilter(this);
            }
            return mFilter;
        }

        /**
         * Created on the first getFilter call and reused afterwards.
         */
        private OffersFilter mFilter;

        static class Holder {

            final TextView title;
            final ImageView carrierType;
            final TextView subscribeView;
            final TextView showDetail;
            final TextView detail;
            final CheckBox checkBox;
            final SearchAdapter adapter;

            /**
             * The child views are looked up once per inflated row and kept for recycling.
             */
            Holder(SearchAdapter adapter, View view) {
                this.adapter = adapter;
                carrierType=(ImageView)view.findViewById(R.id.carrier);
                title = (TextView) view.findViewById(R.id.title);
                subscribeView = (TextView) view.findViewById(R.id.subscribe);
                showDetail = (TextView) view.findViewById(R.id.showDetail);
                detail = (TextView) view.findViewById(R.id.details);
                checkBox = (CheckBox) view.findViewById(R.id.selectButton);
            }
        }

        static class OffersFilter extends Filter {

            final SearchAdapter adapter;

            OffersFilter(SearchAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<SubscriptionFacet> filteredList = new ArrayList<>();
                FilterResults filterResults = new FilterResults();
                // The match is a case-insensitive substring test. For query "DaT", "Data 1GB"
                // matches and "Call 50" does not, and a match is kept only if its packageType
                // equals defaultPackageType when one is set.
                if (charSequence.length() > 0) {
                    List<SubscriptionFacet> realOffers = adapter.mFilteredData;
                    String filterableString;
                    for (SubscriptionFacet realOffer : realOffers) {
                        filterableString = realOffer.offerName;
                        if (filterableString.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            if(TextUtils.isEmpty(SearchOffersFragment.defaultPackageType)||realOffer.packageType.equalsIgnoreCase(SearchOffersFragment.defaultPackageType))
                            filteredList.add(realOffer);
                        }
                    }
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                } else {
                    // An empty query returns a copy of all of mFilteredData, with no package-type
                    // test.
                    filteredList.addAll(adapter.mFilteredData);
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                }
                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread. The result list becomes the shown rows, and the redraw
                // also refreshes the plan name.
                adapter.mSearchData = (List<SubscriptionFacet>) filterResults.values;
                adapter.notifyDataSetChanged();
            }

        }
    }
}
