/*
 * Feeds a RecyclerView drawer from a list of DrawerMenuItem, choosing a row layout or a divider
 * layout by whether the item's title is empty. Item rows get a MenuViewHolder holding the listener
 * given to setItemClickListener, so that setter must run before the rows are created. When the
 * activity's billsOnInCountry flag is false, rows at positions 0, 1, 2 and 4 are greyed out and
 * made unclickable. Otherwise every row uses the title colours taken from the first bound row.
 */
package com.torviren.quavero;

import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class DrawerMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int TYPE_ITEM = 0;
    private final int TYPE_DIVIDER = 1;
    private MenuItemClickListener itemClickListener;
    private List<DrawerMenuItem> items;
    private ColorStateList defaultTitleColors;
    final SummaryActivity activity;

    public DrawerMenuAdapter(SummaryActivity activity, List items) {
        super();
        this.activity = activity;
        // The list is kept by reference, so later changes to it appear after a notify call. It is
        // raw-typed and must hold DrawerMenuItem objects.
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemLayout) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch (itemLayout) {
            case TYPE_ITEM:
                View itemView = inflater.inflate(R.layout.row_drawer_menu, viewGroup, false);
                holder = new MenuViewHolder(itemView, itemClickListener);
                break;
            case TYPE_DIVIDER:
                View dividerView = inflater.inflate(R.layout.drawer_divider, viewGroup, false);
                holder = new DividerViewHolder(dividerView);
                break;
            // Unknown view types fall back to a normal menu row.
            default:
                View normalView = inflater.inflate(R.layout.row_drawer_menu, viewGroup, false);
                holder = new MenuViewHolder(normalView, itemClickListener);
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {

        // A null or empty title makes a divider; for example, new DrawerMenuItem("", 0) at
        // position 3 gives TYPE_DIVIDER.
        return TextUtils.isEmpty(items.get(position).title) ? TYPE_DIVIDER : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {

        switch (viewHolder.getItemViewType()) {
            case TYPE_ITEM:
                MenuViewHolder holder = (MenuViewHolder) viewHolder;

                DrawerMenuItem menuItem = items.get(pos);

                holder.titleView.setText(menuItem.title);
                holder.iconView.setImageResource(menuItem.iconRes);
                // Takes the layout's own text colours once, from the first item row bound, so rows
                // greyed out earlier can get them back when recycled.
                if (defaultTitleColors == null) {
                    defaultTitleColors = holder.titleView.getTextColors();
                }
                // Positions are absolute adapter positions, so the disabled set depends on list
                // order: with billsOnInCountry false, position 3 stays enabled and position 4 is
                // greyed. Both branches set colour, enabled and clickable, so a recycled holder
                // never keeps the previous row's state.
                if (!activity.billsOnInCountry && (pos == 0 || pos == 2 || pos == 1 || pos == 4)) {
                    holder.titleView.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));
                    holder.itemView.setEnabled(false);
                    holder.itemView.setClickable(false);
                } else {
                    holder.titleView.setTextColor(defaultTitleColors);
                    holder.itemView.setEnabled(true);
                    holder.itemView.setClickable(true);
                }
                break;
            case TYPE_DIVIDER:
                // Dividers have nothing to bind.
                DividerViewHolder holder1 = (DividerViewHolder) viewHolder;
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemClickListener(MenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
