/*
 * Spinner adapter for a small option menu. The closed spinner always shows one option icon, and
 * the dropdown lists icon-and-label rows for info and edit. Each row carries its position and the
 * adapter's prefix as view tags, and SpinnerItemClickListener reads those tags back to call the
 * OnOptionSelectedListener.
 */
package com.torviren.quavero.summary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviren.quavero.R;

import java.util.ArrayList;
import java.util.List;

public class RangeSpinnerAdapter extends ArrayAdapter{

    final LayoutInflater inflater;
    final int padding;
    final String prefix;
    final OnOptionSelectedListener listener;
    /**
     * One click listener is shared by every dropdown row and tells rows apart by their tags.
     */
    final View.OnClickListener itemClickListener = new SpinnerItemClickListener(this);
    /**
     * Backing list that replaces ArrayAdapter's own storage: getCount and getItem read it, and the
     * super constructor receives no objects.
     */
    final List<IconLabelItem> items;
    final Resources resources;

    public RangeSpinnerAdapter(Context context, String prefix, OnOptionSelectedListener listener){
        super(context,R.layout.range_spinner_view,R.id.actionBarSpinnerTitle);
        this.prefix = prefix;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        // Gap of 10dp between each row's icon and label, converted to pixels once.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        items = new ArrayList<IconLabelItem>();
        items.add(new IconLabelItem(R.drawable.ic_action_about,R.string.info));
        items.add(new IconLabelItem(R.drawable.ic_action_content_edit,R.string.edit));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }


    public IconLabelItem getItemAt(int position){
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner shows the same option icon whatever position is selected.
        View rowView = convertView;
        if(rowView ==null){
            rowView = inflater.inflate(R.layout.image_spinner_view,parent,false);
        }
        ((ImageView)rowView).setImageResource(R.drawable.ic_action_option);
        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if(rowView ==null){
            rowView = inflater.inflate(R.layout.image_spinner_item,parent,false);
            // The pre-HONEYCOMB background is set only when a row is inflated; recycled rows keep
            // it.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                rowView.setBackgroundColor(getContext().getResources().getColor(R.color.midnight_light_blue));
            }
        }
        TextView textView = (TextView)rowView;
        textView.setText(items.get(position).labelRes);
        Drawable icon = resources.getDrawable(items.get(position).iconRes);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
        textView.setCompoundDrawablePadding(padding);
        // Tags are set on every call, including for recycled rows, so the shared listener reads
        // the row's current position.
        rowView.setOnClickListener(itemClickListener);
        rowView.setTag(R.id.postFix,position);
        rowView.setTag(R.id.prefix,prefix);

        return rowView;
    }

    public void addEditOption() {
        // Appends edit only after info alone, so edit is never listed twice.
        if (items.size() == 1) items.add(new IconLabelItem(R.drawable.ic_action_content_edit,R.string.edit));
        notifyDataSetChanged();
    }

    public void removeEditOption() {
        // Removes whatever sits at index 1, which is edit while info is at index 0; with fewer
        // than two items it throws IndexOutOfBoundsException.
        items.remove(1);
        notifyDataSetChanged();
    }
    public void removeInfoOption() {
        // Removes index 0, and every remaining item shifts down by one position.
        items.remove(0);
        notifyDataSetChanged();
    }

}
