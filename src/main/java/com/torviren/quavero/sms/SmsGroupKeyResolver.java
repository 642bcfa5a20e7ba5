/*
 * Reads group keys for level 2 SMS graphs, giving every row the same key, 1, whatever the cursor
 * holds.
 */
package com.torviren.quavero.sms;

import android.database.Cursor;

import com.torviren.quavero.phone.GroupKeyReader;

class SmsGroupKeyResolver implements GroupKeyReader {
    final SmsDetailFragment fragment;

    SmsGroupKeyResolver(SmsDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int readGroupKey(Cursor cursor) {
        return 1;
    }
}
