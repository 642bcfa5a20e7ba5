/*
 * Phone graph adapter whose item type for a type value is the group size reported by the supplied
 * contacts type. Everything else comes from PhoneGraphAdapter.
 */
package com.torviren.quavero.phone;

import android.content.Context;

import com.torviren.quavero.phone.PhoneFragment.TopContact;
import com.torviren.quavero.phone.contacttype.ContactsType;

public class ContactTypeGraphAdapter extends PhoneGraphAdapter {

	private ContactsType contactType;

	public ContactTypeGraphAdapter(Context context, TopContact contact, ContactsType contactType) {
		super(context, contact);
		this.contactType = contactType;
	}

	@Override
	public int getItemType(int type) {
		return contactType.getGroupSize(type);
	}
}
