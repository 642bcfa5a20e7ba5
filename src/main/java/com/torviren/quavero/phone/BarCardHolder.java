/*
 * Caches the views of one top-contact row so that binding code can fill them without searching the
 * row again. The constructor finds each child by id and stores itself as the row's tag, which
 * ContactsCursorAdapter.bindView later reads back.
 */
package com.torviren.quavero.phone;

import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.widget.RoundImageView;

public class BarCardHolder {
    public RoundImageView contactImage;
    public TextView nameView;
    public TextView incomingText;
    public TextView incomingLabel;
    public TextView outgoingText;
    public TextView outgoingLabel;
    public TextView dateView;

    public BarCardHolder(View view) {
        contactImage = (RoundImageView) view.findViewById(R.id.photo);
        nameView = (TextView) view.findViewById(R.id.name);
        incomingText = (TextView) view.findViewById(R.id.incoming);
        incomingLabel = (TextView) view.findViewById(R.id.incoming_label);
        outgoingText = (TextView) view.findViewById(R.id.sent);
        outgoingLabel = (TextView) view.findViewById(R.id.outgoing_label);
        dateView = (TextView) view.findViewById(R.id.date);
        // ContactsCursorAdapter.bindView casts view.getTag() to this type, so a row built without
        // this holder would give bindView a null holder.
        view.setTag(this);
    }
}
