/*
 * Looks up the photo, name, count and label views of one SMS contact row once. It stores itself as
 * the row's tag, so SmsContactsAdapter.bindView can fetch the holder instead of finding each view
 * again.
 */
package com.torviren.quavero.sms;

import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.widget.RoundImageView;

public class ContactViewHolder {
    public RoundImageView photo;
    public TextView name;
    public TextView received;
    public TextView sent;
    public TextView sentLabel;
    public TextView receivedLabel;
    public ContactViewHolder(View v) {
        photo = (RoundImageView) v.findViewById(R.id.photo);
        name = (TextView) v.findViewById(R.id.name);
        received = (TextView) v.findViewById(R.id.received);
        sent = (TextView) v.findViewById(R.id.sent);
        receivedLabel = (TextView) v.findViewById(R.id.receivedLabel);
        sentLabel = (TextView) v.findViewById(R.id.sentLabel);
        // bindView casts view.getTag() to this holder, so this tag must be set before any row is
        // bound.
        v.setTag(this);

    }
}
