/*
 * Reuses the phone graph adapter for SMS graphs, changing only the item type, which is 1 at every
 * position.
 */
package com.torviren.quavero.sms;

import android.content.Context;

import com.torviren.quavero.phone.PhoneFragment.TopContact;
import com.torviren.quavero.phone.PhoneGraphAdapter;

class SmsGraphAdapter extends PhoneGraphAdapter {
    public SmsGraphAdapter(Context context, TopContact contact) {
        super(context, contact);
    }

    @Override
    public int getItemType(int position) {
        return 1;
    }
}
