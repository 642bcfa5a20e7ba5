/*
 * Caches the seven text views of a network list row and stores itself as the view's tag, which
 * NetworkCursorAdapter.bindView reads back.
 */
package com.torviren.quavero.phone;

import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;

public class NetworkRowViewHolder {
	
	public TextView percentageText;
	public TextView carrierText;
	public TextView incomingText;
	public TextView incomingLabel;
	public TextView outgoingText;
	public TextView outgoingLabel;
	public TextView dateView;

	public NetworkRowViewHolder(View v){
		percentageText = (TextView) v.findViewById(R.id.percentage);
		carrierText = (TextView) v.findViewById(R.id.name);
		incomingText = (TextView) v.findViewById(R.id.incoming);
		incomingLabel = (TextView) v.findViewById(R.id.incoming_label);
		outgoingText = (TextView) v.findViewById(R.id.sent);
		outgoingLabel = (TextView) v.findViewById(R.id.outgoing_label);
		dateView = (TextView) v.findViewById(R.id.date);
		// Tagging here means constructing the holder is enough. The tag is the only link from the
		// view back to its holder.
		v.setTag(this);
	}
}
