/*
 * Binds one contact row: after the base class binds the row, it reads a TopContact from the
 * cursor's current row and attaches a ContactClickListener for that contact to the click target
 * view.
 */
package com.torviren.quavero.sms;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.phone.PhoneFragment.TopContact;
import com.torviren.quavero.widget.UserImageCircle;

public class SmsContactRowHolder extends SmsRowHolder {
    protected final View clickTarget;

    public SmsContactRowHolder(UserImageCircle contactImage, TextView nameView, TextView numberView, TextView countView, TextView durationView, TextView typeView, TextView dateView, View target) {
        super(contactImage, nameView, numberView, countView, durationView, typeView, dateView);
        clickTarget = target;
    }

    @Override
    public void bind(final Context ctx, Cursor cursor) {
        super.bind(ctx, cursor);
        // This runs on every bind, so a reused row's old listener is replaced by one for the row
        // now shown. The cursor must already be positioned on that row.
        final TopContact contact = TopContact.fromCursor(cursor);
        clickTarget.setOnClickListener(new ContactClickListener(this, ctx, contact));
    }
}
