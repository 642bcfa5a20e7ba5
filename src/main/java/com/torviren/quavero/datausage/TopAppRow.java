/*
 * Presents one top-app row through SmsRowHolder's seven view slots. The constructor passes the
 * name, a null third slot and the upload and download views to the holder, and the public fields
 * re-expose the inherited views under row roles. Visibility is toggled on the whole row container,
 * and bind hands all formatting to the Filter, so setFilter must come before bind.
 */
package com.torviren.quavero.datausage;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.filters.datafilters.Filter;
import com.torviren.quavero.sms.SmsRowHolder;
import com.torviren.quavero.widget.UserImageCircle;

public class TopAppRow extends SmsRowHolder {

    private Filter filter;
    private View row;
    /**
     * The inherited views under the names of their role in an app row.
     */
    public final UserImageCircle progressView = contactImage;
    /**
     * Field initializers run after the super constructor returns, so these read the slots it has
     * already filled.
     */
    public final TextView uploadView = countView;
    public final TextView downloadView = durationView;
    public final TextView uploadedLabelView = typeView;
    public final TextView downloadedLabelView = dateView;

    public TopAppRow(final UserImageCircle imageView,
                     TextView name, TextView upload, TextView download, TextView uploadLabel, TextView downloadLabel, View row) {
        super(imageView, name, null, upload, download, uploadLabel, downloadLabel);
        this.row = row;
        imageView.setDoRound(false);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void showRow() {
        row.setVisibility(View.VISIBLE);
    }

    public void hideRow() {
        row.setVisibility(View.GONE);
    }

    @Override
    public void bind(Context context, Cursor cursor) {
        filter.bindSummary(context, this, cursor);
    }
}
