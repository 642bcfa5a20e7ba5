package com.torviren.quavero.tariff.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviren.quavero.R;

/**
 * Holds the row's child views, found once per inflated row, so that recycled rows skip the
 * lookups.
 */
class SearchOffersFragment$SearchAdapter$Holder {

    final TextView title;
    final ImageView carrierType;
    final TextView subscribeView;
    final TextView showDetail;
    final TextView detail;
    final CheckBox checkBox;
    final SearchOffersFragment$SearchAdapter adapter;

    /**
     * Each id must exist in row_search_offers. A missing id leaves its field null, and the first
     * use of that field then fails.
     */
    SearchOffersFragment$SearchAdapter$Holder(SearchOffersFragment$SearchAdapter adapter, View view) {
        this.adapter = adapter;
        carrierType=(ImageView)view.findViewById(R.id.carrier);
        title = (TextView) view.findViewById(R.id.title);
        subscribeView = (TextView) view.findViewById(R.id.subscribe);
        showDetail = (TextView) view.findViewById(R.id.showDetail);
        detail = (TextView) view.findViewById(R.id.details);
        checkBox = (CheckBox) view.findViewById(R.id.selectButton);
    }
}
