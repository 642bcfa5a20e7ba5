/*
 * A contact row whose bind runs SmsContactRowHolder's binding first, then lets the current Filter
 * fill the row from the same cursor item. show and hide toggle the whole clickTarget view.
 */
package com.torviren.quavero.sms;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.filters.smsfilters.CombinedFilter;
import com.torviren.quavero.filters.smsfilters.Filter;
import com.torviren.quavero.widget.UserImageCircle;

public class SmsContactRow extends SmsContactRowHolder {

    /**
     * Defaults to the combined filter until setFilter is called.
     */
    private Filter filter = CombinedFilter.getInstance();
    public SmsContactRow(UserImageCircle photo, TextView name, TextView received, TextView sent, TextView receivedLabel, TextView sentLabel, TextView percentage, View clickTarget) {
        super(photo, name, received, sent, receivedLabel, sentLabel, percentage, clickTarget);
        // Every row of this type draws its photo rounded.
        photo.setDoRound(true);

    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }


    @Override
    public void bind(Context context, Cursor item) {
        super.bind(context, item);
        filter.bindRow(context, this, item);

    }
    public void show() {
        clickTarget.setVisibility(View.VISIBLE);
    }

    public void hide() {
        clickTarget.setVisibility(View.GONE);
    }

}
