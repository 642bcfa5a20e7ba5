package com.torviren.quavero.phone;

import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;

/**
 * Caches one row's text views. The constructor stores the holder as the view's tag, and any id
 * missing from the layout leaves its field null.
 */
public class NetworkRowViewHolder {
	
	public TextView percentageView;
	public TextView nameView;
	public TextView incomingView;
	public TextView incomingLabelView;
	public TextView sentView;
	public TextView outgoingLabelView;
	public TextView dateView;

	public NetworkRowViewHolder(View v){
		percentageView = (TextView) v.findViewById(R.id.percentage);
		nameView = (TextView) v.findViewById(R.id.name);
		incomingView = (TextView) v.findViewById(R.id.incoming);
		incomingLabelView = (TextView) v.findViewById(R.id.incoming_label);
		sentView = (TextView) v.findViewById(R.id.sent);
		outgoingLabelView = (TextView) v.findViewById(R.id.outgoing_label);
		dateView = (TextView) v.findViewById(R.id.date);
		v.setTag(this);
	}
}
