package com.torviren.quavero.tariff.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.tariff.subscription.SubscribedOfferDetail;
import com.torviren.quavero.tariff.subscription.SubscribedOffersActivity$ReloadListener;
import com.torviren.quavero.tariff.subscription.SubscriptionUtils;
import com.torviren.quavero.util.CarrierResources;
import com.torviren.quavero.util.IntentLauncher;
import com.torviren.quavero.util.SubscribePrompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * mOriginalData holds the last unfiltered offers, mFilteredData the carrier-filtered set that text
 * search runs over, and mSearchData the rows actually shown.
 */
class SearchOffersFragment$SearchAdapter extends BaseAdapter implements Filterable, SubscribedOffersActivity$ReloadListener {
    private final LayoutInflater mInflater;
    Activity mContext;

    private List<SubscriptionFacet> mOriginalData = new ArrayList<>();
    List<SubscriptionFacet> mFilteredData = new ArrayList<>();
    List<SubscriptionFacet> mSearchData = new ArrayList<>();

    String selectedPlanName;


    public SearchOffersFragment$SearchAdapter(Activity searchOffersFragment) {
        this.mInflater = LayoutInflater.from(searchOffersFragment);
        mContext = searchOffersFragment;
        // An empty plan name means no plan is selected. The value is read again on every
        // notifyDataSetChanged.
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
        // Reloads the bill model and then redraws the rows, so the checkbox and label states are
        // read again.
        Toast.makeText(mContext, R.string.msg_affect_current_bill, Toast.LENGTH_SHORT).show();
        TariffData.loadSubscribedBillModelSafely(mContext, null, true);
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // Whole rows are never clickable, so the list sends no item clicks for this adapter. All
        // actions go through the controls inside each row.
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SearchOffersFragment$SearchAdapter$Holder searchOffersHolder;
        if (view == null) {
            view = mInflater.inflate(R.layout.row_search_offers, viewGroup, false);
            searchOffersHolder = new SearchOffersFragment$SearchAdapter$Holder(this, view);
            view.setTag(searchOffersHolder);
        }
        searchOffersHolder = (SearchOffersFragment$SearchAdapter$Holder) view.getTag();
        final SubscriptionFacet offerFacet = getItem(i);
        String title=offerFacet.offerName;
        searchOffersHolder.title.setText(TextUtils.isEmpty(title) ? "" : title);
        searchOffersHolder.title.setBackgroundColor(mContext.getResources().getColor(CarrierResources.getCarrierColor(offerFacet.carrier)));
        // Requires each offer to have at least one tariff detail item. Only the first one is
        // shown.
        searchOffersHolder.detail.setText(mContext.getString(R.string.offer_detail_x_y, offerFacet.tariffDetailItems[0].item, offerFacet.tariffDetailItems[0].value));
        // The listener is detached before setChecked so that rebinding a recycled row does not add
        // or delete an offer. It is attached again once the tag points at this row's offer.
        searchOffersHolder.checkBox.setOnCheckedChangeListener(null);

        if (SubscriptionUtils.isAlreadySubscribe(offerFacet.offerName, mContext)) {
            searchOffersHolder.subscribeView.setText(R.string.label_Unsubscribe);
            searchOffersHolder.checkBox.setChecked(true);
        } else {
            searchOffersHolder.checkBox.setChecked(false);
            searchOffersHolder.subscribeView.setText(R.string.label_Subscibe);
        }

        // The checked-change listener reads the offer from this tag, not from the position.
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
                String[] parentPackages = new String[offerFacet.parentPackages.size()];
                parentPackages = offerFacet.parentPackages.toArray(parentPackages);
                // binarySearch needs a sorted array. Sorting a copy leaves the order of
                // parentPackages unchanged. For example, {"B","A"} becomes ["A","B"]: "A" returns
                // index 0 and is allowed, while "C" returns a negative value and is rejected.
                Arrays.sort(parentPackages);
                // With no plan selected, the action goes through. Otherwise the selected plan must
                // be one of the offer's parent packages.
                if (TextUtils.isEmpty(selectedPlanName) || Arrays.binarySearch(parentPackages, selectedPlanName) >= 0) {


                    // Any label text other than exactly "Subscribe" takes the unsubscribe branch.
                    if(((TextView)v).getText().equals("Subscribe")){
                        SubscriptionUtils.subscribeOffer(offerFacet, mContext);
                        AnalyticsTracker.logEventWithCategory(mContext,mContext.getString(R.string.screen_search_offers), StatsCategory.Bundles.getLabel(),mContext.getString(R.string.action_offers_subscription));
                    }else{
                        // This adapter is passed as the ReloadListener.
                        SubscriptionUtils.unSubscribeOffer(offerFacet, mContext, SearchOffersFragment$SearchAdapter.this);
                        AnalyticsTracker.logEventWithCategory(mContext,mContext.getString(R.string.screen_search_offers), StatsCategory.Bundles.getLabel(),mContext.getString(R.string.action_offers_unsubscription));
                    }

                } else
                    Toast.makeText(mContext, R.string.msg_offer_not_available, Toast.LENGTH_SHORT).show();
            }
        });

        int iconResource = CarrierResources.getCarrierIcon(offerFacet.carrier);

        // An icon id of 0 or less means there is no icon. The image is cleared so a recycled row
        // does not keep the previous carrier's icon.
        if (iconResource > 0) {
            searchOffersHolder.carrierType.setImageResource(iconResource);
        } else {
            searchOffersHolder.carrierType.setImageDrawable(null);
        }

        return view;
    }

    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton b, boolean isChecked) {
            SubscriptionFacet offerFacet = (SubscriptionFacet) b.getTag();
            // With no plan selected, the user is prompted and the box is unchecked again.
            if (TextUtils.isEmpty(selectedPlanName)) {
                SubscribePrompt.show(mContext);
                b.setChecked(false);

            } else {
                String[] parentPackages = new String[offerFacet.parentPackages.size()];
                parentPackages = offerFacet.parentPackages.toArray(parentPackages);
                Arrays.sort(parentPackages);
                //now you can use binarySearch to get the index of the string
                if (!TextUtils.isEmpty(selectedPlanName) && Arrays.binarySearch(parentPackages, selectedPlanName) < 0) {
                    Toast.makeText(mContext, R.string.msg_offer_not_available, Toast.LENGTH_SHORT).show();
                    b.setChecked(false);
                } else {
                    if (isChecked)
                        SubscriptionUtils.addOffer(new SubscribedOfferDetail(offerFacet.offerName, "active"), mContext);
                    else
                        SubscriptionUtils.deleteOffer(offerFacet.offerName, mContext);
                    // Redraws all rows so every subscribe label matches the new state.
                    reload();
                }
            }
        }
    };

    /**
     * When update is true, all three lists are replaced. When it is false, the offers are appended
     * to each list.
     */
    public void setData(List<SubscriptionFacet> allOffers, boolean update) {
        if (update) {
            mOriginalData.clear();
            mSearchData.clear();
            mFilteredData.clear();
        }
        mOriginalData.addAll(allOffers);
        mSearchData.addAll(allOffers);
        mFilteredData.addAll(allOffers);
        notifyDataSetChanged();


    }

    /**
     * Keeps the offers whose carrier contains any of the given strings. An offer is added once for
     * each string it matches, so carrier "X-net" with filters {"X","net"} appears twice. An empty
     * set leaves no rows, and any text query already applied is dropped.
     */
    public void applyFilters(List<SubscriptionFacet> allOffers, Set<String> bundleType) {
        mOriginalData.clear();
        mOriginalData.addAll(allOffers);
        List<SubscriptionFacet> offerList = new ArrayList<>();
        for (String s : bundleType) {
            for (SubscriptionFacet originalOfferRow : mOriginalData) {
                if (originalOfferRow.carrier.contains(s))
                    offerList.add(originalOfferRow);
            }
        }
        mFilteredData.clear();
        mFilteredData.addAll(offerList);
        mSearchData.clear();
        mSearchData.addAll(offerList);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The plan name is refreshed before the rows redraw, so subscribe checks use the current
        // selection.
        selectedPlanName = TariffData.getSelectedPlanName(mContext);
        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // A new filter is created on each call.
        return new SearchOffersFragment$SearchAdapter$OffersFilter(this);
    }

}
