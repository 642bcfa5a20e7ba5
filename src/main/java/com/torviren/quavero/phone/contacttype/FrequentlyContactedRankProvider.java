/*
 * Gives every cursor row the group key 1 without reading the cursor, so all rows fall into one
 * group; the FrequentlyContacted passed in is only stored.
 */
package com.torviren.quavero.phone.contacttype;

import android.database.Cursor;

import com.torviren.quavero.phone.GroupKeyReader;

class FrequentlyContactedRankProvider implements GroupKeyReader {
	final FrequentlyContacted contacted;

	FrequentlyContactedRankProvider(FrequentlyContacted contacted) {
		this.contacted = contacted;
	}

	@Override
	public int readGroupKey(Cursor cursor) {
		return 1;
	}
}
