/*
 * Shows one carrier's calls in a donut card and opens that carrier's contact calls when the card
 * is clicked. The base holder binds the cursor row, and the filter then fills in the card from it.
 * The click listener packs the contacts type, data range, filter and carrier name into extras,
 * then starts FrameActivity with ContactCallsFragment as its content. The three fields are read
 * only when the click happens, so setters called after bind still change what a later click opens.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.DataRange;
import com.torviren.quavero.FrameActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.filters.phonefilters.CombinedFilter;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.phone.contacttype.GossipContacts;
import com.torviren.quavero.widget.TopNetworksSummaryCircle;

/**
 * One network circle of the phone screens; a click opens that carrier's contacts with the row's
 * ranking, range and filter. The phone twin of sms.NetworkSummaryRow.
 */
public class TopNetworkRow extends ChartViewHolder {
    /**
     * These defaults apply until a setter replaces them.
     */
    ContactsType contactsType = GossipContacts.getInstance();
    DataRange dataRange = DataRange.LAST_24_HOURS;
    Filter filter = CombinedFilter.getInstance();
    /**
     * The view that show and hide act on; null makes them do nothing.
     */
    private final View header;

    public TopNetworkRow(View header, TopNetworksSummaryCircle circle, View outgoingParent, View incomingParent,
                         TextView outgoingLabel, TextView incomingLabel, TextView outgoing, TextView incoming) {
        super(circle, outgoingParent, incomingParent, outgoingLabel, incomingLabel, outgoing, incoming);
        outgoingLabel.setText(R.string.outgoing_label);
        incomingLabel.setText(R.string.incoming_label);
        this.header = header;
    }

    public void show() {
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (header != null) {
            header.setVisibility(View.GONE);
        }
    }

    public void setContactsType(ContactsType contactsType) {
        this.contactsType = contactsType;
    }

    public void setDataRange(DataRange dataRange) {
        this.dataRange = dataRange;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public void bind(final Context context, Cursor row, Cursor summary) {
        super.bind(context, row, summary);
        // Runs after super.bind, so whatever the filter sets on this holder is applied last.
        filter.bindDonutCard(context, this, row, summary);
        // The carrier name is copied out now because the cursor moves on to other rows after
        // binding. It throws IllegalArgumentException if the cursor has no carrier_name column.
        final String carrier = row.getString(row.getColumnIndexOrThrow("carrier_name"));
        // setOnClickListener replaces the listener from any earlier bind of this recycled holder.
        clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                contactsType.saveToBundle(args);
                dataRange.saveToBundle(args);
                filter.saveToBundle(args);
                args.putString("carrier_name", carrier);
                Intent intent = new Intent(context, FrameActivity.class);
                intent.putExtras(args);
                // FrameActivity gets the fragment to host by class name under class_key, along
                // with the HSHLayout flag.
                intent.putExtra("HSHLayout", true);
                intent.putExtra("class_key", ContactCallsFragment.class.getName());
                context.startActivity(intent);
            }
        });
    }
}
