/*
 * Graph column click listener that passes each selected item on to the owning
 * ContactDetailFragment's onColumnClick hook.
 */
package com.torviren.quavero.phone;

import com.torviren.quavero.widget.GraphItem;
import com.torviren.quavero.widget.OnItemSelectedListener;

class GraphColumnClickForwarder implements OnItemSelectedListener {
	final ContactDetailFragment fragment;

	GraphColumnClickForwarder(ContactDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemSelected(GraphItem item) {
		fragment.onColumnClick(item);
	}
}
