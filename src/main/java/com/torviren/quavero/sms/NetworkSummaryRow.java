/*
 * Binds one top-network slot of the SMS networks header. ChartViewHolder's bind runs first, then
 * the current Filter fills the slot from the item and summary cursors. The slot's clickTarget then
 * gets a listener for that item's carrier. SmsNetworksLoaderCallbacks replaces range and filter
 * before each bind.
 */
package com.torviren.quavero.sms;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.R;
import com.torviren.quavero.filters.smsfilters.CombinedFilter;
import com.torviren.quavero.filters.smsfilters.Filter;
import com.torviren.quavero.phone.ChartViewHolder;
import com.torviren.quavero.util.SyncInterval;
import com.torviren.quavero.widget.TopNetworksSummaryCircle;

public class NetworkSummaryRow extends ChartViewHolder {


    DataRange range;
    Filter filter = CombinedFilter.getInstance();

    public NetworkSummaryRow(View header, TopNetworksSummaryCircle topCircle, View outgoingParent, View incomingParent, TextView sentLabel, TextView receivedLabel, TextView out, TextView in) {
        super(topCircle, outgoingParent, incomingParent, sentLabel, receivedLabel, out, in);
        // The synced interval is used as an index into DataRange.values(), so it must lie within
        // the enum's ordinal range.
        range = DataRange.values()[SyncInterval.getInterval()];
        sentLabel.setText(R.string.sent_label);
        receivedLabel.setText(R.string.received_label);
        this.header = header;
    }
    public void setRange(DataRange range) {
        this.range = range;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }


    @Override
    public void bind(Context context, Cursor item, Cursor summary) {
        super.bind(context, item, summary);
        filter.bindNetworkItem(context, this, item, summary);
        final Context c = context;

        // Throws IllegalArgumentException if the item cursor has no carrier_name column.
        String carrier = item.getString(
                item.getColumnIndexOrThrow("carrier_name"));
        // A new listener is set on every bind, so a tap always opens the carrier of the most
        // recent item bound to this slot.
        clickTarget.setOnClickListener(new NetworkClickListener(this, c, carrier));

    }

    /**
     * May be null, as it is for every slot SmsNetworksFragment builds; hide and show then do
     * nothing.
     */
    private View header;

    public void hide() {
        if (header != null) {
            header.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }
    }
}
