package com.torviren.quavero.tariff.ui;

import com.torviren.quavero.tariff.plans.SubscriptionFacet;

import java.util.List;

/**
 * Supplies the full offer list that the fragments load into their search adapter.
 */
public interface SearchOffersFragment$OnOffersListener {
    public List<SubscriptionFacet> getOffers();
}
