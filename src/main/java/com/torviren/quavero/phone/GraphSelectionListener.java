package com.torviren.quavero.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.torviren.quavero.widget.UserDetailGraph;
import com.torviren.quavero.widget.UserDetailGraph.MetaData;

/**
 * Reacts to a new range in the graph spinner of a ContactDetailFragment.
 */
class GraphSelectionListener implements AdapterView.OnItemSelectedListener {
	final ContactDetailFragment fragment;

	GraphSelectionListener(ContactDetailFragment fragment) {
		this.fragment = fragment;
	}

	// When user selects item from Graph Spinner
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// ignore the placeholder selection
		if(pos != TimeSpinnerAdapter.emptyPosition) {    	
			// meta data for the selected range
			MetaData meta = UserDetailGraph.MetaData.create(DateRangeUtil.toGroupBy(pos), DateRangeUtil.getRangeStart(pos), DateRangeUtil.getRangeEnd(pos));

			// more than one back stack entry: rebuild this fragment
			// with the new meta data, else reload in place
			if (fragment.getFragmentManager().getBackStackEntryCount() > 1) {
				// Pops entries down through the one named "GRAPH_MAIN_TRANSACTION", including it,
				// before adding the rebuilt fragment under that same name.
				fragment.getFragmentManager().popBackStack("GRAPH_MAIN_TRANSACTION", FragmentManager.POP_BACK_STACK_INCLUSIVE);

				Bundle args = new Bundle();
				// The original arguments are copied first, so contact and meta override them and
				// the new instance loads the chosen range.
				args.putAll(fragment.getArguments());
				args.putParcelable("contact", fragment.contact);
				args.putParcelable("meta", meta);

				// create instance according
				// to the fragment context.
				Fragment newFragment = Fragment.instantiate(fragment.getActivity(), fragment.getClass().getName(), args);
				fragment.replaceWith(newFragment, "GRAPH_MAIN_TRANSACTION");
			} else {
				// Reloads in place, with a new loader id for the new range.
				fragment.startLoader(meta, fragment.contact.normalizedNumber);
			}
		}
	}

	// When user do not selects somthing in Graph spinner
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
