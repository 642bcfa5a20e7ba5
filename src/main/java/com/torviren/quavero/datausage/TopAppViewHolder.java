/*
 * Looks up a list row's image and text views once and stores itself as the row's tag.
 * TopAppsAdapter.bindView can then hand the cached views to the current filter without searching
 * the view tree again.
 */
package com.torviren.quavero.datausage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviren.quavero.R;

/**
 * TopAppViewHolder is the view holder for the item views (apps) of
 * the data usage list.
 */
public class TopAppViewHolder {
    public final ImageView photo;
    public final TextView nameView;
    public final TextView uploadView;
    public final TextView downloadView;
    public final TextView uploadedLabelView;
    public final TextView downloadedLabelView;

    TopAppViewHolder(View view) {
        photo = (ImageView) view.findViewById(R.id.photo);
        nameView = (TextView) view.findViewById(R.id.name);
        uploadView = (TextView) view.findViewById(R.id.upload);
        downloadView = (TextView) view.findViewById(R.id.download);
        uploadedLabelView = (TextView) view.findViewById(R.id.uploadedLabel);
        downloadedLabelView = (TextView) view.findViewById(R.id.downloadedLabel);

        // TopAppsAdapter.bindView reads this tag back. A row inflated without this constructor
        // would give it a null holder.
        view.setTag(this);
    }
}
