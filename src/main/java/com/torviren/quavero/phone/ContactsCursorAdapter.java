/*
 * Binds the list rows after the header, each a top-contact row whose views are held in a
 * BarCardHolder. newView inflates a row and attaches the holder; bindView hands the holder, the
 * current cursor row and the filter to the contacts type to fill. Both the type and the filter
 * must be set before a cursor is swapped in, as the loader callbacks do.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;
import com.torviren.quavero.filters.phonefilters.Filter;
import com.torviren.quavero.phone.contacttype.ContactsType;

public class ContactsCursorAdapter extends CursorAdapter {

  private final LayoutInflater inflater;

  private ContactsType contactsType;
  private Filter filter;

  public ContactsCursorAdapter(Context context, Cursor cursor) {
    super(context, cursor, 0);
    this.inflater = LayoutInflater.from(context);
  }

  public void setContactsType(ContactsType contactsType) {
    this.contactsType = contactsType;
  }

  public void setFilter(Filter filter) {
    this.filter = filter;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    BarCardHolder holder = (BarCardHolder) view.getTag();
    // contactsType is dereferenced with no null check, so a cursor swapped in before
    // setContactsType would fail here.
    contactsType.bindListItem(mContext,holder, cursor, filter);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // CursorAdapter.getView throws IllegalStateException when its cursor is invalid or cannot move
    // to the position; the row then keeps the recycled view or an unbound new one instead of
    // crashing.
    try {
      convertView = super.getView(position, convertView, parent);
    } catch (IllegalStateException e) {
      if (convertView == null) {
        convertView = newView(mContext, mCursor, parent);
      }
    }
    return convertView;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final View view = inflater.inflate(R.layout.row_top_contacts_phone, parent, false);
    // The holder attaches itself to the view as its tag
    BarCardHolder holder = new BarCardHolder(view);
    return view;
  }
}
