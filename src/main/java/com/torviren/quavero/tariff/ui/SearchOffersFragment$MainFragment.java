package com.torviren.quavero.tariff.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torviren.quavero.R;

import java.util.Set;

/**
 * Shows offers through the main adapter until a non-empty query switches the list to the search
 * adapter. An empty query switches back.
 */
public class SearchOffersFragment$MainFragment extends SearchOffersFragment$BaseFragment
        implements AdapterView.OnItemClickListener {

    private SearchOffersFragment$OnOffersListener mOnOffersListener;
    private SearchOffersFragment$MainAdapter mMainAdapter;
    private SearchOffersFragment$SearchAdapter mSearchAdapter;
    private boolean isSearchAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mMainAdapter = new SearchOffersFragment$MainAdapter(getActivity());
        mSearchAdapter = new SearchOffersFragment$SearchAdapter(getActivity());
        // The listener must be set before onCreate runs, or the search adapter starts with no
        // offers.
        if (mOnOffersListener != null) {
            mSearchAdapter.setData(mOnOffersListener.getOffers(), true);
        }
    }

    @Override
    public SearchOffersFragment$SearchAdapter getSearchAdapter() {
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
        if (query.length() > 0) {
            mSearchAdapter.getFilter().filter(query);
            // The adapter is swapped only on the first non-empty query. Later queries just
            // refilter the adapter already shown.
            if (!isSearchAdapter) {
                isSearchAdapter = true;
                getListView().setAdapter(mSearchAdapter);
            }
        } else {
            isSearchAdapter = false;
            getListView().setAdapter(mMainAdapter);
            getListView().setOnItemClickListener(this);
        }

    }

    @Override
    void applyFilters(Set<String> bundleType) {
        // Requires the listener to be set, because the offers are read from it again on every
        // call.
        mSearchAdapter.applyFilters(mOnOffersListener.getOffers(), bundleType);
    }

    @Override
    public void setOfferListener(SearchOffersFragment$OnOffersListener listener) {
        mOnOffersListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Only main adapter rows reach here, because the search adapter disables all its rows, so
        // this cast holds.
        SearchOffersFragment$MainAdapter$Item searchOffersMainAdapterItem = (SearchOffersFragment$MainAdapter$Item)
                adapterView.getAdapter().getItem(position);
        mActivity.getActionBarToolbar().setTitle(searchOffersMainAdapterItem.title);
        // Requires this fragment to be nested inside a SearchOffersFragment.
        SearchOffersFragment fragment = (SearchOffersFragment) getParentFragment();
        fragment.addSearchFragment(fragment.getSelectedOffers(position));
    }
}
