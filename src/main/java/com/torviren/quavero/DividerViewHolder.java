/*
 * Holds a drawer divider row; DrawerMenuAdapter uses it for items with an empty title and binds
 * nothing to it.
 */
package com.torviren.quavero;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class DividerViewHolder extends RecyclerView.ViewHolder {
    public View dividerView;

    public DividerViewHolder(View view) {
        super(view);
        this.dividerView = view;
    }
}
