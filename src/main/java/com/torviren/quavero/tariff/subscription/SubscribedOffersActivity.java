/*
 * Shows the user's subscribed offers as a list whose rows can subscribe, unsubscribe or open offer
 * details. The activity puts SubscribedOffersFragment into R.id.frame; the fragment reads the
 * subscribed offer ids in onCreate, loads subscription facets through TariffData, and only then
 * builds a ListAdapter that matches each id to a facet by offerName. A result for request code 5
 * goes from the activity to the fragment, which reloads the bill model, re-reads the ids and
 * refreshes the adapter. The unsubscribe callback in each row refreshes the same way through
 * ReloadListener.
 */
package com.torviren.quavero.tariff.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.analytics.StatsCategory;
import com.torviren.quavero.tariff.TariffData;
import com.torviren.quavero.tariff.plans.SubscriptionFacet;
import com.torviren.quavero.util.IntentLauncher;

import java.io.IOException;
import java.util.List;

public class SubscribedOffersActivity extends BaseActivity {
    public static final int TAG_POSITION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        // replace rather than add, so the frame holds exactly one fragment, the one
        // onActivityResult later finds by R.id.frame.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.frame, new SubscribedOffersFragment())
            .commit();
        AnalyticsTracker.logEvent(this, getString(R.string.screen_subscribed_offers));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        // Only request codes 3 and 5 are handled; any other result is ignored.
        switch (requestCode) {
            case 3:
                OfferApprovalDialog.appLaunched(this);
                break;
            case 5:
                // Both the activity and the fragment check RESULT_OK, so the result code is passed
                // on unchanged; the intent is passed as null because the fragment does not read
                // it.
                if (resultCode == Activity.RESULT_OK) {
                    getSupportFragmentManager().findFragmentById(R.id.frame)
                        .onActivityResult(requestCode, resultCode, null);
                }
                break;
        }
    }


    /**
     * Rows are offer id strings; the facet list supplies each row's name and the object used for
     * subscribe, unsubscribe and detail actions.
     */
    static class ListAdapter extends BaseAdapter {
        List<String> mSubscribedOffersList;
        Activity mContext;
        private final LayoutInflater mInflater;
        private List<SubscriptionFacet> mSubscriptionFacetsList;

        public ListAdapter(final Activity context, List<String> subscribedOffersList, List<SubscriptionFacet> subscriptionFacetList) {
            mInflater = LayoutInflater.from(context);
            mSubscribedOffersList = subscribedOffersList;
            mContext = context;
            mSubscriptionFacetsList = subscriptionFacetList;

        }

        @Override
        public int getCount() {
            return mSubscribedOffersList.size();
        }

        @Override
        public String getItem(int position) {
            return mSubscribedOffersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever setData replaces the list.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports itself disabled, so interaction goes through the row's subscribe
            // and details views instead of a whole-row click.
            return false;
        }

        /**
         * Only swaps the id list reference; callers must call notifyDataSetChanged themselves, and
         * the facet list is kept as it was.
         */
        public void setData(List<String> subscribedOffers){
            mSubscribedOffersList = subscribedOffers;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is offered; the Holder in the tag
            // saves repeating the findViewById lookups on rebinds.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.row_subscribed_offers, parent, false);
                convertView.setTag(new Holder(convertView));
            }
            // The facet is looked up by linear search on every bind, so binding cost grows with
            // the size of the facet list.
            final SubscriptionFacet facet = getOfferSubscriptionFacet(mSubscribedOffersList.get(position), mSubscriptionFacetsList);
            Holder holder = (Holder) convertView.getTag();
            holder.title.setText(facet.offerName);
            // The label is recomputed on each bind from the current subscription state, so it
            // follows changes after notifyDataSetChanged.
            if (SubscriptionUtils.isAlreadySubscribe(facet.offerName, mContext)) {
                holder.subscribeView.setText(R.string.label_Unsubscribe);
            } else {
                holder.subscribeView.setText(R.string.label_Subscibe);
            }

            // Listeners are set again on every bind so that a recycled view acts on the facet of
            // the row it now shows, not the row it was created for.
            holder.subscribeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button label decides whether this click subscribes or unsubscribes
                    TextView textView = (TextView) v;
                    // Any label text other than the exact literal "Subscribe" is taken as an
                    // unsubscribe request.
                    if (textView.getText().equals("Subscribe")) {
                        // mContext must be a SubscribedOffersActivity for this cast to succeed.
                        SubscriptionUtils.subscribeOffer(facet, (SubscribedOffersActivity) mContext);
                    } else {
                        SubscriptionUtils.unSubscribeOffer(facet, (SubscribedOffersActivity) mContext, new ReloadListener() {
                            @Override
                            public void reload() {
                                // The bill model is reloaded first, then the subscribed ids are
                                // read again and the list is redrawn, and the unsubscription is
                                // logged last.
                                TariffData.loadSubscribedBillModelSafely(mContext, null, true);
                                mSubscribedOffersList = SubscriptionUtils.getSubscribedOffers();
                                notifyDataSetChanged();
                                AnalyticsTracker.logEventWithCategory(
                                    mContext,
                                    mContext.getString(R.string.screen_subscribed_offers),
                                    StatsCategory.Bundles.getLabel(),
                                    mContext.getString(R.string.action_offers_unsubscription));
                            }
                        });
                    }
                }


            });
            holder.details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen for the facet captured when this row was last bound.
                    IntentLauncher.openOfferDetail(mContext, facet);
                }
            });
            return convertView;
        }

        static class Holder {
            final ImageView icon;
            final TextView subscribeView;
            final TextView title;
            final TextView details;

            Holder(View view) {
                title = (TextView) view.findViewById(R.id.title);
                subscribeView = (TextView) view.findViewById(R.id.subscribe);
                icon = (ImageView) view.findViewById(R.id.icon);
                details = (TextView) view.findViewById(R.id.details);
            }
        }
    }


    /**
     * Returns the first facet whose offerName equals the id, or null when none matches; the list
     * itself must not be null.
     */
    static SubscriptionFacet getOfferSubscriptionFacet(String offerId, List<SubscriptionFacet> subscriptionFacetsList) {
        for (SubscriptionFacet facet : subscriptionFacetsList) {
            if (facet.offerName.equals(offerId))
                return facet;
        }
        return null;
    }

    public static class SubscribedOffersFragment extends ListFragment {

        ProgressBar mProgressBar;
        TextView mError;
        SubscribedOffersActivity.ListAdapter mListAdapter;
        List<String> subscribedOffers;
        List<SubscriptionFacet> subscriptionFacet;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The ids are read here, before the view exists, so onViewCreated can already decide
            // whether to hide the empty text.
            subscribedOffers = SubscriptionUtils.getSubscribedOffers();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_subscribed_offers, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mError = (TextView) view.findViewById(android.R.id.empty);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            // With at least one id the empty text is hidden at once; otherwise it stays visible
            // while facets load.
            if (subscribedOffers.size() > 0)
                mError.setVisibility(View.INVISIBLE);
            // The adapter is only created in mOffersListener once facets arrive, so until then the
            // list stays empty.
            TariffData.loadSubscribeFacets(getActivity(), mOffersListener);
            getListView().setEmptyView(view.findViewById(android.R.id.empty));
        }


        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // subscriptionFacet remains null until onFacetsLoaded has run.
            IntentLauncher.openOfferDetail(getActivity(), getOfferSubscriptionFacet(subscribedOffers.get(position), subscriptionFacet));
        }

        private final TariffData.OnFacetsLoadListener mOffersListener = new TariffData.OnFacetsLoadListener() {

            @Override
            public void onFacetsLoaded(List<SubscriptionFacet> facets) {
                Context context = getContext();
                View view = getView();
                // The callback may arrive after the fragment is detached or its view destroyed;
                // then nothing is touched.
                if (context != null && view != null) {
                    setHasOptionsMenu(true);
                    mProgressBar.setVisibility(View.GONE);
                    subscriptionFacet = facets;
                    // mListAdapter exists only after a successful load, which is why
                    // onActivityResult checks it for null.
                    mListAdapter = new ListAdapter(getActivity(), subscribedOffers, subscriptionFacet);
                    getListView().setAdapter(mListAdapter);
                }
            }

            @Override
            public void onError(Exception e) {
                // An IOException selects the no-connectivity message; every other exception gets
                // the generic one.
                if (e instanceof IOException) {
                    mError.setText(R.string.label_package_plans_comparison_error_no_connectivity);
                } else {
                    mError.setText(R.string.label_package_plans_comparison_error_generic);
                }
                mError.setVisibility(View.VISIBLE);
            }

        };

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 5:
                    if (resultCode == Activity.RESULT_OK) {
                        // Same refresh order as the adapter's reload callback: reload the bill
                        // model, re-read the ids, then hand them to the adapter if it exists.
                        TariffData.loadSubscribedBillModelSafely(getActivity(), null,true);
                        subscribedOffers = SubscriptionUtils.getSubscribedOffers();
                        if (mListAdapter != null) {
                            mListAdapter.setData(subscribedOffers);
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }

        }
    }


    /**
     * Implemented by the adapter and given to SubscriptionUtils.unSubscribeOffer to refresh the
     * list after an unsubscription.
     */
    public interface ReloadListener {
        void reload();
    }

}
