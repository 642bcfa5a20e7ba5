/*
 * Base fragment for one contact's graph. onViewCreated reads the contact from the arguments and
 * sets the graph adapter. onActivityCreated fills the name and picture and starts the first load.
 * Each finished cursor goes through the subclass hooks buildGraphData and showGraphData, and
 * onActivityCreated relies on the contact that onViewCreated stored. Graph column clicks and
 * spinner choices come back in through small listener objects that call into this fragment.
 */
package com.torviren.quavero.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.phone.PhoneFragment.TopContact;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.PicassoLoader;
import com.torviren.quavero.widget.DataSource;
import com.torviren.quavero.widget.GraphItem;
import com.torviren.quavero.widget.OnItemSelectedListener;
import com.torviren.quavero.widget.UserDetailGraph;
import com.torviren.quavero.widget.UserDetailGraph.MetaData;
import com.torviren.quavero.widget.UserImageCircle;

public abstract class ContactDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Meta data and loader id of the latest load. They are set together so that results from older
	 * loaders can be recognised and dropped.
	 */
	private UserDetailGraph.MetaData metaData;
	private int loaderId;
	private TimeSpinnerAdapter graphAdapter;
	protected TopContact contact;
	private final OnItemSelectedListener columnClickListener = new GraphColumnClickForwarder(this);

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onGraphDataLoaded(loader,(Cursor) data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_graph, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		// Without a contact argument the activity is finished, since onActivityCreated
		// dereferences contact.
		if (args != null && args.containsKey("contact")) {
			clearGraph();
			contact = args.getParcelable("contact");
			UserDetailGraph graph = (UserDetailGraph) view.findViewById(R.id.callsGraph);
			graph.setGraphAdapter(createGraphAdapter(contact));
			graph.setOnGraphColumnClickListener(columnClickListener);
		}else{
			getActivity().finish();
		}
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = getView();
		if (v!=null) {
			TopContact contact = this.contact;
			TextView name = (TextView) v.findViewById(R.id.name);
			name.setText(contact.displayName);
			UserImageCircle circle = (UserImageCircle) v.findViewById(R.id.userCircle);
			String imageUri = contact.lookupUri;
			PicassoLoader.loadCircular(com.squareup.picasso.Picasso.with(this.getActivity()), circle, imageUri);
			Spinner graphSpinner = (Spinner) v.findViewById(R.id.graphSelection);
			graphAdapter = new TimeSpinnerAdapter(this.getActivity(), R.array.graph_selection);
			// metadata for the first graph selection, used by default.
			MetaData meta = UserDetailGraph.MetaData.create(DateRangeUtil.toGroupBy(0), DateRangeUtil.getRangeStart(0), DateRangeUtil.getRangeEnd(0));
			Bundle intent = getArguments();
			// Precedence is meta from this instance's last load, then meta from the arguments (as
			// GraphSelectionListener passes when it rebuilds the fragment), then the default first
			// range.
			if(metaData != null)
				meta = metaData;
			else      
				if (intent != null && intent.containsKey("meta")){
					meta = intent.getParcelable("meta");
				}
			graphAdapter.updateLabel(meta);
			startLoader(meta, contact.normalizedNumber);
			graphSpinner.setAdapter(graphAdapter);
			// Starting on the placeholder position means the listener set next treats this initial
			// selection as no choice and ignores it.
			graphSpinner.setSelection(TimeSpinnerAdapter.emptyPosition);
			graphSpinner.setOnItemSelectedListener(new GraphSelectionListener(this));
		}
	}
	
	/**
	 * The id hashes meta, number and concrete class, so repeating a request reattaches to the
	 * existing loader while a new range gets a new id. setMeta runs before initLoader because
	 * initLoader can deliver already loaded data at once, and onGraphDataLoaded compares that
	 * delivery against loaderId.
	 */
	void startLoader(MetaData meta, String number) {
		Bundle loaderArgs = new Bundle();
		loaderArgs.putParcelable("meta", meta);
		loaderArgs.putString("normalized_number", number);
		int id = MiscUtils.hashOf(meta, number, getClass());
		setMeta(meta, id);
		getLoaderManager().initLoader(id, loaderArgs, this);
	}
	
	private void setMeta(MetaData metaData, int loaderId) {
		this.metaData = metaData;
		this.loaderId = loaderId;
	}


	protected abstract Loader<Cursor> createLoader(MetaData meta, String number);

	protected abstract DataSource createGraphAdapter(TopContact contact);
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle d) {
		 MetaData meta = d.getParcelable("meta");
         String normalizedNumber = d.getString("normalized_number");
         return createLoader(meta, normalizedNumber);
	}

	@Override
	public void onLoaderReset(Loader loader) {	
		
	}
	
	public void onGraphDataLoaded(Loader<Cursor> loader, Cursor c) {
		// Only the last started loader may draw, so a slower result for an earlier range is
		// dropped.
		if (loaderId == loader.getId()) {
			View v = getView();
			if (v != null) {
				GraphResult result = buildGraphData(metaData, c);
				Spinner graphSpinner = (Spinner) v.findViewById(R.id.graphSelection);
				// The spinner returns to its placeholder so the same range can be picked again.
				// The label follows the meta data of the result, not of the request.
				graphSpinner.setSelection(TimeSpinnerAdapter.emptyPosition);
				graphAdapter.updateLabel(result.metaData);
				showGraphData(result);
			}
		}
	}

	/**
	 * 
	 * @param meta meta data for building graph
	 * @param c loaded cursor
	 */
	protected abstract GraphResult buildGraphData(MetaData meta, Cursor c);

	/**
	 * 
	 * Called before the graph adapter is set.
	 */
	protected abstract void clearGraph();

	protected abstract void showGraphData(GraphResult result);

	protected abstract void onColumnClick(GraphItem item);

	/**
	 * Puts the fragment in R.id.frame with the same animations for entering and popping. The
	 * transaction is recorded under backStackID so it can be popped by name. Nothing happens when
	 * no fragment manager is attached.
	 */
	protected void replaceWith(Fragment fragment, String backStackID) {
		FragmentManager fm = getFragmentManager();
		if (fm!=null) {
			FragmentTransaction ft = fm.beginTransaction();
			int anim = R.anim.graph_fragmen_pop_enter_anim;
			int exit = R.anim.graph_fragmen_pop_exit_anim;	
			ft.setCustomAnimations(anim, exit, anim, exit);
			ft.replace(R.id.frame, fragment).addToBackStack(backStackID).commit();
		}
	}
}
