package com.torviren.quavero.phone;

import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.widget.RoundImageView;

/**
 * Looks up a row's child views once and keeps them for later binds.
 */
public class BarCardHolder {
    public RoundImageView photo;
    public TextView nameView;
    public TextView incomingView;
    public TextView incomingLabelView;
    public TextView sentView;
    public TextView outgoingLabelView;
    public TextView dateView;

    public BarCardHolder(View view) {
        photo = (RoundImageView) view.findViewById(R.id.photo);
        nameView = (TextView) view.findViewById(R.id.name);
        incomingView = (TextView) view.findViewById(R.id.incoming);
        incomingLabelView = (TextView) view.findViewById(R.id.incoming_label);
        sentView = (TextView) view.findViewById(R.id.sent);
        outgoingLabelView = (TextView) view.findViewById(R.id.outgoing_label);
        dateView = (TextView) view.findViewById(R.id.date);
        // bindView reads this tag back, so removing it breaks every row bind.
        view.setTag(this);
    }
}
