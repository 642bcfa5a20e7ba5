/*
 * Adapts a fixed set of three contact rankings to a spinner. The count comes from the TYPES array,
 * while the item text comes from a string array resource read once in the constructor. A position
 * maps back to its ranking through getContactsType, and positionOf maps a ranking to the position
 * to select. setSelectedType records the entry that the drop-down draws in bold.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.phone.contacttype.ContactsType;
import com.torviren.quavero.phone.contacttype.FrequentlyContacted;
import com.torviren.quavero.phone.contacttype.GossipContacts;
import com.torviren.quavero.phone.contacttype.TalkativeContacts;

/**
 * Spinner over the contact rankings. Position i of the label array names TYPES[i].
 */
public class ContactsTypeAdapter extends ArrayAdapter {
    /**
     * getCount follows this array, so the label resource needs at least three entries in the same
     * order, or getLabel throws.
     */
    private static final ContactsType[] TYPES = {
            GossipContacts.getInstance(), FrequentlyContacted.getInstance(), TalkativeContacts.getInstance()
    };
    private final CharSequence[] labels;
    private int selectedType;

    public ContactsTypeAdapter(Context context, int textArrayResId) {
        // The adapter's own list stays empty. super.getDropDownView fills the text view from
        // getItem, so the override below supplies the labels.
        super(context, R.layout.top_contacts_spinner_view, R.id.top_contect_spinner_text);
        labels = context.getResources().getTextArray(textArrayResId);
    }

    @Override
    public int getCount() {
        return TYPES.length;
    }

    @Override
    public Object getItem(int position) {
        return getLabel(position);
    }

    public CharSequence getLabel(int position) {
        return labels[position];
    }

    public ContactsType getContactsType(int position) {
        return TYPES[position];
    }

    /**
     * Types are compared by class, because an unparcelled type may be a new object.
     */
    public int positionOf(ContactsType contactsType) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].getClass() == contactsType.getClass()) {
                return i;
            }
        }
        // A ranking of any other class falls back to position 0, the first entry.
        return 0;
    }

    public void setSelectedType(int position) {
        // This only stores the position, so the bold face appears the next time the drop-down
        // binds its views.
        selectedType = position;
    }

    /**
     * The chosen type is shown in bold in the drop-down.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        TextView text = (TextView) view.findViewById(R.id.top_contect_spinner_text);
        text.setTypeface(null, position == selectedType ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
