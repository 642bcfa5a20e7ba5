/*
 * Holds the views of one SMS list row so they are looked up only once. The base bind does nothing;
 * SmsContactRowHolder calls it first and then adds its own click handling.
 */
package com.torviren.quavero.sms;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.torviren.quavero.widget.UserImageCircle;

public class SmsRowHolder {
    public final UserImageCircle contactImage;
    public final TextView nameView;
    public final TextView numberView;
    public final TextView durationView;
    public final TextView dateView;
    public final TextView typeView;
    public final TextView countView;

    /**
     * The parameters come in a different order than the fields are declared: count comes before
     * duration, and type before date. Callers must follow the parameter list.
     */
    public SmsRowHolder(UserImageCircle contactImage, TextView nameView, TextView numberView, TextView countView, TextView durationView, TextView typeView, TextView dateView) {
        this.contactImage = contactImage;
        this.nameView = nameView;
        this.numberView = numberView;
        this.countView = countView;
        this.durationView = durationView;
        this.dateView = dateView;
        this.typeView = typeView;
    }

    public void bind(Context ctx, Cursor cursor) {
    }
}
