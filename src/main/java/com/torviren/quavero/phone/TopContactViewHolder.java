/*
 * Row holder for one top contact. Binding is handed to the current ContactsType along with the
 * current Filter; both default to singletons and can be replaced through setters. bind then reads
 * a TopContact from the same cursor and makes both the row and the contact image open that
 * contact's graph. The constructor turns on rounding for the image, and hide and show switch the
 * whole row between GONE and VISIBLE.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.filters.phonefilters.CombinedFilter;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.phone.contacttype.GossipContacts;
import com.torviren.quavero.sms.SmsRowHolder;
import com.torviren.quavero.widget.UserImageCircle;

/**
 * This is the view holder with type {@link ContactsType} choosen by user
 */
public class TopContactViewHolder extends SmsRowHolder {
	public final View rootView;
	public final View secondaryView;
	public final View tertiaryView;
	public final TextView countView2;
	public final View directionView;
	/**
	 * The inherited views under the names of their role in a call row.
	 */
	public final TextView incomingText = durationView;
	public final TextView incomingLabel = dateView;
	public final TextView outgoingText = countView;
	public final TextView outgoingLabel = typeView;
	ContactsType contactsType = GossipContacts.getInstance();
	private Filter filter = CombinedFilter.getInstance();

	public void setContactsType(ContactsType contactsType) {
		this.contactsType = contactsType;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public TopContactViewHolder(UserImageCircle iV, TextView name, TextView textCount,
			TextView textDuration, TextView number, TextView time, TextView type, View rootView,
			View secondaryView, View tertiaryView, TextView countView2, View directionView) {
		super(iV, name, textCount, textDuration, number, time, type);
		iV.setDoRound(true);
		this.rootView = rootView;
		this.secondaryView = secondaryView;
		this.tertiaryView = tertiaryView;
		this.countView2 = countView2;
		this.directionView = directionView;
	}

	@Override
	public void bind(Context context, Cursor cursor) {
		// The view is filled first; TopContact is then read from the cursor's current row to build
		// the click targets.
		contactsType.bindContactView(context, this, cursor, filter);
		final PhoneFragment.TopContact contact = PhoneFragment.TopContact.fromCursor(cursor);
		// The row and the image each get their own listener carrying this holder, the context and
		// the contact.
		rootView.setOnClickListener(new ContactGraphClickListener(this, context, contact));
		contactImage.setOnClickListener(new ContactGraphClickListener(this, context, contact));
	}

	public void setProgress(float progress) {
		contactImage.setProgress(progress);
	}

	/**
	 * GONE makes the row take no layout space, unlike INVISIBLE.
	 */
	public void hide() {
		rootView.setVisibility(View.GONE);
	}

	public void show() {
		rootView.setVisibility(View.VISIBLE);
	}
}
