/*
 * Shows one contact's call graph and hands each step to the ContactsType found in the arguments.
 * That type builds the loader query, parses the cursor into a GraphResult and binds the summary.
 * The base fragment calls these hooks, and showGraphData pushes each result to the adapter made by
 * createGraphAdapter. A column click opens a new instance one level deeper that keeps the same
 * type and contact.
 */
package com.torviren.quavero.phone;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.phone.PhoneFragment.TopContact;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.phone.contacttype.GossipContacts;
import com.torviren.quavero.widget.DataSource;
import com.torviren.quavero.widget.GraphItem;
import com.torviren.quavero.widget.UserDetailGraph.MetaData;

/**
 * Per-contact call graph. The ContactsType in the arguments builds the query, reads the rows and
 * fills the totals; the phone twin of SmsDetailFragment.
 */
public class PhoneDetailFragment extends ContactDetailFragment {

    private ContactsType contactsType;
    private ContactTypeGraphAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactsType = ContactsType.fromBundle(getArguments());
        // When the arguments carry no type, the gossip ranking is used.
        if (contactsType == null) {
            contactsType = GossipContacts.getInstance();
        }
    }

    @Override
    protected Loader<Cursor> createLoader(MetaData meta, String number) {
        return new CallsCursorLoader(getActivity(), contactsType.buildDetailQuery(getActivity(), meta, number), meta, number);
    }

    @Override
    protected DataSource createGraphAdapter(TopContact contact) {
        adapter = new ContactTypeGraphAdapter(getActivity(), contact, contactsType);
        return adapter;
    }

    @Override
    protected GraphResult buildGraphData(MetaData meta, Cursor c) {
        return contactsType.parseCursor(meta, c);
    }

    @Override
    protected void showGraphData(GraphResult result) {
        // The adapter is set only by createGraphAdapter. Until then, a result updates only the
        // summary.
        if (adapter != null) {
            adapter.setGraphData(result);
        }
        contactsType.bindSummary(result, this);
    }

    @Override
    protected void clearGraph() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.dashboard_detail_fragment_title_phone);
        ((TextView) getView().findViewById(R.id.in)).setText(R.string.incoming_label);
        ((TextView) getView().findViewById(R.id.out)).setText(R.string.outgoing_label);
    }

    /**
     * Opens the clicked period one level down; levels 0 and 1 are the deepest.
     */
    @Override
    protected void onColumnClick(GraphItem column) {
        MetaData metaData = column.metaData;
        // Only levels above 1 descend. For example, a click on a level 3 column opens level 2.
        if (metaData.level != 1 && metaData.level != 0) {
            // metaData is the column's own object, so the lowered level is what gets parceled into
            // the new fragment's arguments.
            metaData.level--;
            Bundle args = new Bundle();
            // This pairs with ContactsType.fromBundle in onCreate, so the deeper graph keeps the
            // same ranking.
            contactsType.saveToBundle(args);
            args.putParcelable("contact", contact);
            args.putParcelable("meta", metaData);
            PhoneDetailFragment fragment = new PhoneDetailFragment();
            fragment.setArguments(args);
            replaceWith(fragment, null);
        }
    }
}
