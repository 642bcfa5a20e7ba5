/*
 * Looks up the percentage, name, count and label views of one network list row and tags the row
 * with itself. SmsNetworkAdapter.bindView reads this holder back and hands it to the filter.
 */
package com.torviren.quavero.sms;

import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;

public class NetworkViewHolder {
    public TextView percentage;
    public TextView name;
    public TextView received;
    public TextView sent;
    public TextView sentLabel;
    public TextView receivedLabel;
    public NetworkViewHolder(View v) {
        percentage = (TextView) v.findViewById(R.id.percentage);
        name = (TextView) v.findViewById(R.id.name);
        received = (TextView) v.findViewById(R.id.received);
        sent = (TextView) v.findViewById(R.id.sent);
        receivedLabel = (TextView) v.findViewById(R.id.receivedLabel);
        sentLabel = (TextView) v.findViewById(R.id.sentLabel);
        v.setTag(this);
    }
}
