/*
 * Feeds an expandable list with bill entries split into named groups. Each group is a header row
 * showing its name with only the first letter upper case, and each child is one call, SMS or data
 * entry. getChildType picks one of three row kinds by the entry's class, and getChildView inflates
 * the matching layout and wraps it in a holder whose bindView fills the fields. The holders form a
 * chain: the base fills amount and currency, the calls-or-SMS layer adds the carrier, and each
 * leaf adds its own type, duration or volume and date text. Shared static formatters keep amounts
 * and dates uniform across rows.
 */
package com.torviren.quavero.tariff.ui;

import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.tariff.billentries.BillEntryCall;
import com.torviren.quavero.tariff.billentries.BillEntryData;
import com.torviren.quavero.tariff.billentries.BillEntrySms;
import com.torviren.quavero.util.DateUtils2;
import com.torviren.quavero.util.FormatUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BillDetailsAdapter extends BaseExpandableListAdapter {

    /**
     * Filled as label, then a value placed right after it with no separator, then a comma and the
     * date; data rows pass an empty value, giving "label, date".
     */
    private static final String TYPE_DURATION_DATE_TIME_FORMATE = "%s%s, %s";
    /**
     * Row kinds returned by getChildType; they must stay within 0 to getChildTypeCount() - 1.
     */
    private static final int ITEM_TYPE_CALLS = 0;
    private static final int ITEM_TYPE_SMS = 1;
    private static final int ITEM_TYPE_DATA = 2;
    private Context context;
    private final String currency;
    private final DateFormat dateFormat;

    /**
     * hh is the 1-12 hour, so half past noon prints as "12:30 PM", e.g. "05/03/2014, 12:30 PM".
     * Month and AM/PM text follow the default locale.
     */
    static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy',' hh:mm a");
    /**
     * US locale fixes the decimal separator as a dot; the "#.##" pattern applied below keeps at
     * most two decimals with no grouping, so 3.456 prints "3.46", 1234.5 prints "1234.5" and 7.0
     * prints "7".
     */
    static final NumberFormat CURRENCY_FORMAT = NumberFormat.getNumberInstance(Locale.US);

    static {
        ((DecimalFormat) CURRENCY_FORMAT).applyPattern("#.##");
    }

    /**
     * Outer index is the group position and each group's entries array is indexed by child
     * position.
     */
    private final PlansComparisonAdapter.Model.BillDetailsGroup[] groups;

    public BillDetailsAdapter(Context context, PlansComparisonAdapter.Model.BillDetailsGroup[] groups, String currency) {
        this.context = context;
        this.groups = groups;
        this.currency = currency;
        // Built from a string resource pattern and passed to every holder's bindView.
        dateFormat = new SimpleDateFormat(context.getString(R.string.label_bill_details_date_format));
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups[groupPosition].entries.length;
    }

    @Override
    public PlansComparisonAdapter.Model.BillDetailsGroup getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public BillEntry getChild(int groupPosition, int childPosition) {
        return groups[groupPosition].entries[childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildTypeCount() {
        // Must equal the number of ITEM_TYPE constants so the list can keep one recycling pool per
        // row kind.
        return 3;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // The entry's class decides the row kind; any other BillEntry subclass yields -1, which
        // getChildView handles in its default branch.
        BillEntry item = getChild(groupPosition, childPosition);

        if (item instanceof BillEntryCall) {
            return ITEM_TYPE_CALLS;
        } else if (item instanceof BillEntrySms) {
            return ITEM_TYPE_SMS;
        } else if (item instanceof BillEntryData) {
            return ITEM_TYPE_DATA;
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isChildSelectable this makes the rows display-only, with no click or
        // selection state.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows are plain TextViews, so a recycled view can be reused directly and only its
        // text changes.
        TextView item = (TextView) convertView;
        if (item == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            item = (TextView) inflater.inflate(R.layout.list_bill_details_group_item, parent, false);
        }
        String group = getGroup(groupPosition).group;
        // A null or empty group name becomes null here, leaving the row blank.
        item.setText(toFirstLetterUpperCase(group));
        return item;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View item;

        // The entry and its row kind both come from the same position, so the holder chosen below
        // always matches the entry's class.
        final BillEntry billEntry = getChild(groupPosition, childPosition);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final ViewHolder billDetialsViewHolder;

        switch (getChildType(groupPosition, childPosition)) {
            case ITEM_TYPE_CALLS:
                // Calls and SMS share one layout; only the data layout has the downloaded and
                // uploaded fields.
                item = inflater.inflate(R.layout.list_bill_details_item, parent, false);
                billDetialsViewHolder = new ViewHolderCalls(item);
                break;
            case ITEM_TYPE_SMS:
                item = inflater.inflate(R.layout.list_bill_details_item, parent, false);
                billDetialsViewHolder = new ViewHolderSms(item);
                break;
            case ITEM_TYPE_DATA:
                item = inflater.inflate(R.layout.list_bill_details_data_item, parent, false);
                billDetialsViewHolder = new ViewHolderData(item);
                break;
            default:
                return null;
        }

        ((ViewHolder) billDetialsViewHolder).bindView(billEntry, dateFormat, currency);

        // The background is set on every row so the last row of a group gets the shadow drawable
        // and all others plain white.
        if (isLastChild) {
            item.setBackgroundResource(R.drawable.row_background_extra_shadow);
        } else {
            item.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        return item;
    }

    private String getTypeString(int type) {
        return type == CallLog.Calls.OUTGOING_TYPE ? "Out" : "In";
    }

    /**
     * Capitalizes only the first character and lower-cases the rest in US locale, e.g. "VODAFONE"
     * becomes "Vodafone"; null or empty input returns null, which callers treat as a missing name.
     */
    static String toFirstLetterUpperCase(String group) {
        if (TextUtils.isEmpty(group)) {
            return null;
        }
        return group.substring(0, 1).toUpperCase(Locale.US) + group.substring(1).toLowerCase(Locale.US);
    }

    /**
     * Looks up the fields shared by all row layouts and attaches itself to the row as its tag; E
     * is bounded by BillEntry so bindView can read the bill amount.
     */
    abstract static class ViewHolder<E extends BillEntry> {

        protected TextView typeDurationDateTime;
        private TextView netAmount;
        private TextView currency;

        public ViewHolder(View view) {
            typeDurationDateTime = (TextView) view.findViewById(R.id.type_duration_date_time);
            netAmount = (TextView) view.findViewById(R.id.net_amount);
            currency = (TextView) view.findViewById(R.id.currency);
            view.setTag(this);
        }

        public void bindView(E model, DateFormat dateFormat, String currency) {
            // The amount goes through the two-decimal formatter; the currency text is set
            // separately in its own view.
            netAmount.setText(BillDetailsAdapter.CURRENCY_FORMAT.format(model.bill));
            this.currency.setText(currency);
        }
    }

    /**
     * Adds the destination and carrier fields common to call and SMS rows; subclasses fill
     * destination and the type line after calling this bindView.
     */
    abstract static class ViewHolderCallsOrSms<E extends BillEntry> extends ViewHolder<E> {
        protected TextView type;
        protected TextView destination;
        private TextView operater;

        public ViewHolderCallsOrSms(View view) {
            super(view);
            destination = (TextView) view.findViewById(R.id.destination);
            operater = (TextView) view.findViewById(R.id.operator);
        }

        @Override
        public void bindView(E model, DateFormat dateFormat, String currency) {
            super.bindView(model, dateFormat, currency);
            Context context = operater.getContext();
            // The network name is capitalized, and when it is null or empty the localized
            // unknown-carrier label is shown instead.
            String carrierName = BillDetailsAdapter.toFirstLetterUpperCase(model.network);

            if (carrierName == null) {
                carrierName = context.getString(R.string.label_carrier_unknown);
            }

            operater.setText(carrierName);

        }

    }

    static class ViewHolderCalls extends ViewHolderCallsOrSms<BillEntryCall> {

        public ViewHolderCalls(View view) {
            super(view);
        }

        @Override
        public void bindView(BillEntryCall model, DateFormat dateFormat, String currency) {
            super.bindView(model, dateFormat, currency);

            // Shows the contact name when there is one, otherwise the normalized number.
            destination.setText(TextUtils.isEmpty(model.contactName) ? model.normalizedNumber : model.contactName);

            Context context;
            String typeDurationDateTime;
            // Only outgoing and incoming calls set the type line; for other call types the text
            // stays as the layout left it.
            switch (model.type) {
                case CallLog.Calls.OUTGOING_TYPE:
                    context = this.typeDurationDateTime.getContext();
                    // Builds outgoing label, formatted call duration from value, then the date in
                    // the shared DATE_FORMAT.
                    typeDurationDateTime = String.format(BillDetailsAdapter.TYPE_DURATION_DATE_TIME_FORMATE, context.getText(R.string.label_out), DateUtils2.formatDuration(model.value), BillDetailsAdapter.DATE_FORMAT.format(model.date));
                    this.typeDurationDateTime.setText(typeDurationDateTime);
                    break;
                case CallLog.Calls.INCOMING_TYPE:
                    context = this.typeDurationDateTime.getContext();
                    typeDurationDateTime = String.format(BillDetailsAdapter.TYPE_DURATION_DATE_TIME_FORMATE, context.getText(R.string.label_in), DateUtils2.formatDuration(model.value), BillDetailsAdapter.DATE_FORMAT.format(model.date));
                    this.typeDurationDateTime.setText(typeDurationDateTime);
                    break;
            }
        }
    }

    static class ViewHolderSms extends ViewHolderCallsOrSms<BillEntrySms> {

        public ViewHolderSms(View view) {
            super(view);
        }

        @Override
        public void bindView(BillEntrySms model, DateFormat dateFormat, String currency) {
            super.bindView(model, dateFormat, currency);

            // Same destination rule as call rows: contact name first, number as fallback.
            destination.setText(TextUtils.isEmpty(model.contactName) ? model.normalizedNumber : model.contactName);

            Context context;
            String typeDurationDateTime;
            switch (model.type) {
                // 2: sent message
                case 2:
                    context = this.typeDurationDateTime.getContext();
                    // For SMS the raw value is placed right after the sent label instead of a
                    // duration.
                    typeDurationDateTime = String.format(BillDetailsAdapter.TYPE_DURATION_DATE_TIME_FORMATE, context.getText(R.string.label_sent), model.value, BillDetailsAdapter.DATE_FORMAT.format(model.date));
                    this.typeDurationDateTime.setText(typeDurationDateTime);
                    break;
                // 1: received message
                case 1:
                    context = this.typeDurationDateTime.getContext();
                    typeDurationDateTime = String.format(BillDetailsAdapter.TYPE_DURATION_DATE_TIME_FORMATE, context.getText(R.string.label_received), model.value, BillDetailsAdapter.DATE_FORMAT.format(model.date));
                    this.typeDurationDateTime.setText(typeDurationDateTime);
                    break;
            }
        }
    }

    /**
     * Data rows have no destination or carrier, so this extends the base holder directly and adds
     * the transfer volumes.
     */
    static class ViewHolderData extends ViewHolder<BillEntryData> {
        private TextView downloaded;
        private TextView uploaded;

        public ViewHolderData(View view) {
            super(view);
            downloaded = (TextView) view.findViewById(R.id.downloaded);
            uploaded = (TextView) view.findViewById(R.id.uploaded);
        }

        @Override
        public void bindView(BillEntryData model, DateFormat dateFormat, String currency) {
            super.bindView(model, dateFormat, currency);
            Context context = typeDurationDateTime.getContext();
            // The empty second argument drops the value slot, producing the data label, a comma
            // and the date.
            String typeDurationDateTime = String.format(BillDetailsAdapter.TYPE_DURATION_DATE_TIME_FORMATE, context.getText(R.string.label_data), "", BillDetailsAdapter.DATE_FORMAT.format(model.date));
            this.typeDurationDateTime.setText(typeDurationDateTime);
            // The stored counts are multiplied by 1024 as a long before formatting, so 2048 gives
            // 2,097,152 bytes and large counts cannot overflow int arithmetic.
            downloaded.setText(FormatUtils.formatBytes(model.bytesRx * 1024L, 0));
            uploaded.setText(FormatUtils.formatBytes(model.bytesTx * 1024L, 0));
        }

    }
}
