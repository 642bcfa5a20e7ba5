package com.torviren.quavero.tariff;

import com.torviren.quavero.tariff.plans.SubscriptionFacet;

import java.util.List;

/**
 * Callback for loading {@link SubscriptionFacet}s.
 */
public interface TariffData$OnFacetsLoadListener {
    /**
     * Indicates that {@link SubscriptionFacet}s were loaded.
     * @param facets the loaded facets
     */
    void onFacetsLoaded(List<SubscriptionFacet> facets);

    /**
     * Indicates that an error occurred while loading {@link SubscriptionFacet}s.
     * @param e the error that occurred
     */
    void onError(Exception e);
}
