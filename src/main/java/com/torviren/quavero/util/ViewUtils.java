package com.torviren.quavero.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.phone.TopContactViewHolder;
import com.torviren.quavero.sms.NetworkSummaryRow;
import com.torviren.quavero.sms.SmsContactRow;
import com.torviren.quavero.widget.TopNetworksSummaryCircle;
import com.torviren.quavero.widget.UserImageCircle;

/**
 * View helpers shared by the usage screens.
 */
public class ViewUtils {
    private static final int[] CONTACT_SLOTS = {R.id.topContact1, R.id.topContact2, R.id.topContact3};
    /** Per network column: circle, outgoing and incoming parents, labels and values. */
    public static final int[][] NETWORK_IDS = {
            {R.id.topNetwork1, R.id.outgoingNetwork1_parent, R.id.incomingNetwork1_parent, R.id.outgoingNetwork_label1, R.id.incomingNetwork_label1, R.id.outgoingNetwork1, R.id.incomingNetwork1},
            {R.id.topNetwork2, R.id.outgoingNetwork2_parent, R.id.incomingNetwork2_parent, R.id.outgoingNetwork_label2, R.id.incomingNetwork_label2, R.id.outgoingNetwork2, R.id.incomingNetwork2},
            {R.id.topNetwork3, R.id.outgoingNetwork3_parent, R.id.incomingNetwork3_parent, R.id.outgoingNetwork_label3, R.id.incomingNetwork_label3, R.id.outgoingNetwork3, R.id.incomingNetwork3}
    };

    /**
     * Fades the child showId in and the child hideId out. Does nothing for a null parent, so it
     * can run before a stub is inflated.
     */
    public static void crossFade(View parent, int showId, int hideId) {
        if (parent == null) {
            return;
        }
        View show = parent.findViewById(showId);
        View hide = parent.findViewById(hideId);
        Context context = parent.getContext();
        if (show != null && show.getVisibility() != View.VISIBLE) {
            show.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            show.setVisibility(View.VISIBLE);
        }
        if (hide != null && hide.getVisibility() != View.GONE) {
            hide.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            hide.setVisibility(View.GONE);
        }
    }

    /**
     * Height of the action bar in the context's theme, 0 when the theme has none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Lets the list start below a toolbar that overlays it.
     */
    public static void setListTopPadding(ListView listView, int padding) {
        listView.setPadding(listView.getPaddingLeft(), padding, listView.getPaddingRight(), listView.getPaddingBottom());
    }

    /**
     * Shows the contact's display name, or its number when the contact has no name.
     */
    public static void bindName(TextView view, Cursor cursor) {
        String name = getString(cursor, "display_name");
        view.setText(TextUtils.isEmpty(name) ? getString(cursor, "normalized_number") : name);
    }

    public static void bindNumber(TextView view, Cursor cursor) {
        view.setText(getString(cursor, "normalized_number"));
    }

    /** The column's value in the current row; null for a column the query lacks. */
    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * The three top-contact slots (row_top_contact) of the phone screens.
     */
    public static TopContactViewHolder[] findTopContactViews(View parent) {
        TopContactViewHolder[] holders = new TopContactViewHolder[CONTACT_SLOTS.length];
        for (int i = 0; i < holders.length; i++) {
            View slot = parent.findViewById(CONTACT_SLOTS[i]);
            holders[i] = new TopContactViewHolder((UserImageCircle) slot.findViewById(R.id.photo),
                    text(slot, R.id.name), text(slot, R.id.number), text(slot, R.id.outgoing),
                    text(slot, R.id.incoming), text(slot, R.id.outgoing_label), text(slot, R.id.incoming_label),
                    slot, slot.findViewById(R.id.outgoing_parent), slot.findViewById(R.id.incoming_parent),
                    text(slot, R.id.extra), slot.findViewById(R.id.direction));
        }
        return holders;
    }

    /**
     * The three top-contact slots (row_top_contact) of the SMS screens.
     */
    public static SmsContactRow[] findContactRows(View parent) {
        SmsContactRow[] rows = new SmsContactRow[CONTACT_SLOTS.length];
        for (int i = 0; i < rows.length; i++) {
            View slot = parent.findViewById(CONTACT_SLOTS[i]);
            rows[i] = new SmsContactRow((UserImageCircle) slot.findViewById(R.id.photo),
                    text(slot, R.id.name), text(slot, R.id.number), text(slot, R.id.outgoing),
                    text(slot, R.id.incoming), text(slot, R.id.outgoing_label), text(slot, R.id.incoming_label),
                    slot);
        }
        return rows;
    }

    /**
     * The three network circles (top_networks_slots) of the SMS tab; each hides its whole column
     * when it has no network.
     */
    public static NetworkSummaryRow[] findNetworkRows(View parent) {
        NetworkSummaryRow[] rows = new NetworkSummaryRow[NETWORK_IDS.length];
        for (int i = 0; i < rows.length; i++) {
            int[] ids = NETWORK_IDS[i];
            View circle = parent.findViewById(ids[0]);
            rows[i] = new NetworkSummaryRow((View) circle.getParent(), (TopNetworksSummaryCircle) circle,
                    parent.findViewById(ids[1]), parent.findViewById(ids[2]), text(parent, ids[3]),
                    text(parent, ids[4]), text(parent, ids[5]), text(parent, ids[6]));
        }
        return rows;
    }

    private static TextView text(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }
}
