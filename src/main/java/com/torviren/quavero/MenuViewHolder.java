/*
 * Holds the title and icon views of one drawer row. A click anywhere on the row becomes a
 * MenuItemClickListener call with the row's current adapter position.
 */
package com.torviren.quavero;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView titleView;
    public ImageView iconView;
    private MenuItemClickListener listener;

    public MenuViewHolder(View itemView, MenuItemClickListener listener) {
        super(itemView);

        itemView.setOnClickListener(this);

        this.titleView = (TextView) itemView.findViewById(R.id.title);
        this.iconView = (ImageView) itemView.findViewById(R.id.icon);
        // The listener is fixed here; later calls to DrawerMenuAdapter.setItemClickListener do not
        // reach existing holders.
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // With a null listener, clicks do nothing. getAdapterPosition can return NO_POSITION (-1)
        // while the row is being removed, and that value is passed on unchanged.
        if (listener != null) listener.onMenuItemClick(view, getAdapterPosition());
    }
}
