/*
 * Uses the integer value of each row's pulse_duration column as its group key, so rows with equal
 * durations share a group.
 */
package com.torviren.quavero.phone.contacttype;

import android.database.Cursor;

import com.torviren.quavero.phone.GroupKeyReader;

class GossipContactsDurationReader implements GroupKeyReader {
	final GossipContacts contacts;

	GossipContactsDurationReader(GossipContacts contacts) {
		this.contacts = contacts;
	}

	@Override
	public int readGroupKey(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex("pulse_duration"));
	}
}
