package com.torviren.quavero.tariff.ui;

import android.text.TextUtils;
import android.widget.Filter;

import com.torviren.quavero.tariff.plans.SubscriptionFacet;

import java.util.ArrayList;
import java.util.List;

/**
 * Text search over the adapter's carrier-filtered list, not over the full offer list.
 */
class SearchOffersFragment$SearchAdapter$OffersFilter extends Filter {

    final SearchOffersFragment$SearchAdapter adapter;

    SearchOffersFragment$SearchAdapter$OffersFilter(SearchOffersFragment$SearchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        List<SubscriptionFacet> filteredList = new ArrayList<>();
        FilterResults filterResults = new FilterResults();
        // A non-empty query matches offerName as a case-insensitive substring, so "gold" matches
        // "Daily Gold Pack". It also requires packageType to equal defaultPackageType, ignoring
        // case, when that value is set. An empty query returns all of mFilteredData with no
        // packageType check.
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
            filteredList.addAll(adapter.mFilteredData);
            filterResults.count = filteredList.size();
            filterResults.values = filteredList;
        }
        return filterResults;

    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        // The result list replaces mSearchData itself rather than being copied into it. Later
        // setData or applyFilters calls clear that list.
        adapter.mSearchData = (List<SubscriptionFacet>) filterResults.values;
        adapter.notifyDataSetChanged();
    }

}
