package com.torviren.quavero.tariff.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;

import java.util.Set;

/**
 * Shows only the search adapter, filled with the offers of the parent's selected offer type.
 */
public class SearchOffersFragment$SearchListFragment extends SearchOffersFragment$BaseFragment {
    private SearchOffersFragment$SearchAdapter mSearchAdapter;
    private SearchOffersFragment$OnOffersListener mOnOffersListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSearchAdapter = new SearchOffersFragment$SearchAdapter(getActivity());
        // The listener must be set before onCreate runs, or the list starts empty.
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
    public SearchOffersFragment$SearchAdapter getSearchAdapter() {
        return mSearchAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHideShowViews.register(getListView());
        mHideShowViews.register(mActivity.getActionBarToolbar());
        getListView().setAdapter(mSearchAdapter);
        getListView().setEmptyView(view.findViewById(android.R.id.empty));
        // Divider height is given in pixels, so the gap changes with screen density.
        getListView().setDividerHeight(50);
    }

    @Override
    void onSearch(String search) {
        // Every query goes through the filter. An empty query shows the whole carrier-filtered
        // list again.
        mSearchAdapter.getFilter().filter(search);

    }

    @Override
    void applyFilters(Set<String> filters) {
        SearchOffersFragment parentFragment = (SearchOffersFragment) getParentFragment();
        // Offers are read again for the parent's current mSelectedOfferType. This requires a
        // SearchOffersFragment parent.
        mSearchAdapter.applyFilters(parentFragment.getSelectedOffers(parentFragment.mSelectedOfferType), filters);
    }

    @Override
    public void setOfferListener(SearchOffersFragment$OnOffersListener listener) {
        mOnOffersListener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
        mHideShowViews.reset();
    }
}
