/*
 * Shows tariff plans in a list sorted by ascending amount, and can pin one chosen plan at the top
 * between a header row and a footer row, with cheaper plans showing how much they save against it.
 * setSelection moves the chosen Model to index 0 of the backing list. getCount, getItem,
 * getPosition, getItemId, getItemViewType and isEnabled then translate between list positions and
 * that list, adding two rows while a selection exists. The nested Filter narrows the plans from
 * mOriginalValues to a set of carrier names, keeps the selected plan (if any) first, and has the
 * set stored in carrierSet so setSelection can later drop a de-selected plan that fails it.
 * setSelection and the filter take mLock before touching the shared lists.
 */
package com.torviren.quavero.tariff.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.tariff.SubscriptionCode;
import com.torviren.quavero.tariff.billentries.BillEntry;
import com.torviren.quavero.util.CarrierResources;
import com.torviren.quavero.util.DeepCopyable;
import com.torviren.quavero.widget.FilterOutcome;
import com.torviren.quavero.widget.FilterableAdapter;
import com.torviren.quavero.widget.ItemFilter;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlansComparisonAdapter extends FilterableAdapter<PlansComparisonAdapter.Model> {

    /**
     * View types returned by getItemViewType; the values 0, 1 and 2 stay below the 3 reported by
     * getViewTypeCount, as the list view requires.
     */
    private static final int ITEM_TYPE_SELECTION_HEADER = 0;
    private static final int ITEM_TYPE_SELECTION_FOOTER = 1;
    private static final int ITEM_TYPE_DEFAULT = 2;

    public PlansComparisonAdapter(Context context) {
        super(context, R.layout.row_tariff_plans_comparison);
    }

    /**
     * sortItems sorts the given list itself, so the caller's list is reordered as well.
     */
    public PlansComparisonAdapter(Context context, List<Model> objects) {
        super(context, R.layout.row_tariff_plans_comparison, sortItems(objects));
    }

    /**
     * Arrays.asList writes through to the array, so copying it into a new ArrayList keeps the sort
     * from reordering the caller's array.
     */
    public PlansComparisonAdapter(Context context, Model[] objects) {
        super(
                context,
                R.layout.row_tariff_plans_comparison,
                sortItems(new ArrayList<>(Arrays.asList(objects))));
    }

    /**
     * Sorts in place by ascending amount and returns the same list so the constructors can pass it
     * straight to super.
     */
    private static List<Model> sortItems(List<Model> items) {
        Collections.sort(items, Model.AMOUNT_COMPARATOR);
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Header and footer rows are static layouts with no data bound, so a recycled view of the
        // same type is returned as it is.
        switch (getItemViewType(position)) {
            case ITEM_TYPE_SELECTION_HEADER:
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.row_tariff_plans_comparison_selection_header,
                            parent,
                            false);
                }
                break;

            case ITEM_TYPE_SELECTION_FOOTER:
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.row_tariff_plans_comparison_selection_footer,
                            parent,
                            false);
                }
                break;

            default:
                ViewHolder holder;
                // A recycled plan row already carries its ViewHolder as tag, set in the ViewHolder
                // constructor.
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.row_tariff_plans_comparison,
                            parent,
                            false);
                    holder = new ViewHolder(convertView);
                }

                final Model model = getItem(position);

                // A value of 0 or below counts as no icon and clears any image left on a recycled
                // row.
                int icon = CarrierResources.getCarrierIcon(model.carrierName);
                if (icon > 0) {
                    holder.iconView.setImageResource(icon);
                } else {
                    holder.iconView.setImageDrawable(null);
                }

                // titles[0] goes to the main title, and titles[1] to titles[3] fill the three
                // subtitle views; slots without a title are hidden, so a plan with two titles
                // shows one subtitle. titles must hold at least one entry.
                String[] titles = model.titles;
                for (int i = 0; i < holder.subTitleViews.length; i++) {
                    TextView view = holder.subTitleViews[i];
                    if (i + 1 < titles.length) {
                        view.setVisibility(View.VISIBLE);
                        view.setText(titles[i + 1]);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
                holder.titleView.setText(titles[0]);

                holder.currencyView.setText(model.currency);
                holder.typeView.setText(model.type);
                holder.amountView.setText(model.amountString);
                // Savings are hidden first so a recycled row never keeps the label of an earlier
                // plan.
                holder.savingsView.setVisibility(View.GONE);

                // Savings appear only for plans cheaper than the selected one: with the selection
                // at 500 and this plan at 350 the label gets 150 and the currency. The selected
                // row itself has an equal amount and shows none.
                if (selection >= 0) {
                    int selectionAmount = getItem(POSITION_SELECTION).amount; // the selected plan
                    if (model.amount < selectionAmount) {
                        holder.savingsView.setText(getContext().getResources().getString(
                                R.string.label_package_plans_comparison_savings,
                                selectionAmount - model.amount,
                                model.currency));
                        holder.savingsView.setVisibility(View.VISIBLE);
                    }
                }

                // A package type other than prepaid or postpaid (ignoring case) leaves color 0,
                // which is fully transparent, so a recycled row's indicator is cleared.
                int packageTypeColor = 0;
                if ("prepaid".equalsIgnoreCase(model.packageType)) {
                    packageTypeColor = getContext().getResources().getColor(R.color.prepaid_color);
                } else if ("postpaid".equalsIgnoreCase(model.packageType)) {
                    packageTypeColor = getContext().getResources().getColor(R.color.postpaid_color);
                }
                holder.packageTypeIndicator.setBackgroundColor(packageTypeColor);
                break;
        }
        return convertView;
    }

    /**
     * List positions while a selection exists: header at 0, selected plan at 1, footer at 2, and
     * backing index n (n of 1 or more) at list position n + 2. DATA_POSITION_SELECTION is backing
     * index 0, where setSelection puts the chosen plan.
     */
    private static final int POSITION_SELECTION_HEADER = 0;
    private static final int POSITION_SELECTION = 1;
    private static final int POSITION_SELECTION_FOOTER = 2;
    private static final int POSITION_DATA_OFFSET = 2;
    private static final int DATA_POSITION_SELECTION = 0;

    /**
     * Id of the selected plan, or -1 for none; every position mapping below checks it.
     */
    int selection = -1;

    public int getSelection() {
        return selection;
    }

    /**
     * Every negative id means no selection. The previous selection is undone first: it is sorted
     * back into place if no carrier filter is set or its carrier passes it, otherwise it is
     * removed. The new plan is then moved to index 0, and if no plan has that id the selection
     * becomes -1. Listeners are notified outside the lock, and only when the stored id changes.
     */
    public void setSelection(int id) {
        if (id < 0) {
            id = -1;
        }
        if (selection == id) {
            return;
        }
        boolean notify;
        synchronized (mLock) {
            // The first change keeps a snapshot of the full list so the filter can later rebuild
            // from it.
            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<>(mObjects);
            }
            if (selection >= 0) {
                // Restore original values:
                if (carrierSet == null || carrierSet.contains(mObjects.get(DATA_POSITION_SELECTION).carrierName)) {
                    sortItems(mObjects);
                } else {
                    mObjects.remove(DATA_POSITION_SELECTION);
                }
            }
            boolean selectionInList = false;
            // Removal goes through the iterator, and the loop breaks right after inserting at
            // index 0, because continuing after that add would invalidate the iterator.
            for (Iterator<Model> i = mObjects.iterator(); i.hasNext(); ) {
                Model model = i.next();
                if (model.id == id) {
                    i.remove();
                    mObjects.add(0, model);
                    selectionInList = true;
                    break;
                }
            }
            if (!selectionInList) {
                id = -1;
            }
            notify = selection != id;
            selection = id;
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Header and footer rows are added only while a selection exists: 5 plans with a selection
        // give 7 rows.
        int dataCount = super.getCount();
        return selection >= 0 ? dataCount + POSITION_DATA_OFFSET : dataCount;
    }

    @Override
    public Model getItem(int position) {
        // Header and footer have no Model, so callers must check the view type before using the
        // result, as getView and getItemId do. Position 1 maps to backing index 0, and position 5
        // maps to index 3.
        if (selection >= 0) {
            switch (position) {
                case POSITION_SELECTION_HEADER:
                case POSITION_SELECTION_FOOTER:
                    return null;

                case POSITION_SELECTION:
                    position = DATA_POSITION_SELECTION;
                    break;

                default:
                    position -= POSITION_DATA_OFFSET;
                    break;
            }
        }

        return super.getItem(position);
    }

    @Override
    public int getPosition(Model object) {
        int position = super.getPosition(object);
        // Inverse of getItem: backing index 0 becomes position 1 and index 3 becomes position 5. A
        // missing object's -1 passes through unchanged.
        if (selection >= 0 && position >= 0) {
            switch (position) {
                case DATA_POSITION_SELECTION:
                    position = POSITION_SELECTION;
                    break;

                default:
                    position += POSITION_DATA_OFFSET;
                    break;
            }
        }
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        switch (getItemViewType(position)) {
            case ITEM_TYPE_SELECTION_HEADER:
                return -1L;
            case ITEM_TYPE_SELECTION_FOOTER:
                return -2L;
            default:
                return getItem(position).id;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Without a selection every row is a plan row, including positions 0 and 2.
        if (selection >= 0) {
            switch (position) {
                case POSITION_SELECTION_HEADER:
                    return ITEM_TYPE_SELECTION_HEADER;
                case POSITION_SELECTION_FOOTER:
                    return ITEM_TYPE_SELECTION_FOOTER;
            }
        }
        return ITEM_TYPE_DEFAULT;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header and footer rows cannot be clicked, as isEnabled reports per position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        switch (getItemViewType(position)) {
            case ITEM_TYPE_SELECTION_HEADER:
            case ITEM_TYPE_SELECTION_FOOTER:
                return false;
        }
        return true;
    }

    /**
     * Created on first request by getFilterList and reused afterwards.
     */
    private Filter filter;
    /**
     * Carrier names from the last published filter result. Null means no carrier filter, and
     * setSelection then sorts a de-selected plan back in instead of removing it.
     */
    Set<CharSequence> carrierSet;

    @Override
    public ItemFilter getFilterList() {
        if (filter == null) {
            filter = new Filter(this);
        }
        return filter;
    }

    /**
     * Rebuilds the visible plans from the adapter's mOriginalValues for a set of carrier names,
     * working on copies taken under mLock, and hands the new list to publishResults.
     */
    static class Filter extends ItemFilter {

        final PlansComparisonAdapter adapter;

        Filter(PlansComparisonAdapter adapter) {
            super();

            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(Set<CharSequence> constraints) {
            // The constraints travel inside the result so publishResults can store them as
            // carrierSet.
            FilterResults filterResults = new FilterResults(constraints);
            synchronized (adapter.mLock) {
                if (adapter.mOriginalValues == null) {
                    adapter.mOriginalValues = new ArrayList<>(adapter.mObjects);
                }
            }
            // With no carriers chosen the result holds only the selected plan, or nothing when no
            // plan is selected.
            if (constraints == null || constraints.isEmpty()) {
                List<Model> newValues = new ArrayList<>();
                synchronized (adapter.mLock) {
                    // The selected plan is kept, as in the filtered case below.
                    for (Model value : adapter.mOriginalValues) {
                        if (value.id == adapter.selection) {
                            newValues.add(value);
                            break;
                        }
                    }
                }
                filterResults.values = newValues;
                filterResults.count = newValues.size();
            } else {
                ArrayList<Model> values;
                final int selection;
                synchronized (adapter.mLock) {
                    // Copying the originals and reading the selection under the lock lets the loop
                    // below run without holding it.
                    values = new ArrayList<>(adapter.mOriginalValues);
                    selection = adapter.selection;
                }

                List<Model> newValues = new ArrayList<>();
                // The selected plan goes to index 0 whatever its carrier, so setSelection can
                // still expect it there; other plans keep the order of mOriginalValues. With
                // carriers {A} over A:100, B:200 (selected), A:300, the result is B:200, A:100,
                // A:300.
                for (Model value : values) {
                    if (value.id == selection) {
                        newValues.add(0, value);
                    } else if (constraints.contains(value.carrierName)) {
                        newValues.add(value);
                    }
                }

                filterResults.values = newValues;
                filterResults.count = newValues.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(Set<CharSequence> constraints, FilterOutcome results) {
            // Null values leave the list untouched. An empty result invalidates the data set, and
            // a non-empty one reports a change.
            if (results.values != null) {

                // The result list itself becomes the backing list that getItem and setSelection
                // work on.
                adapter.mObjects = (List<Model>) results.values;

                adapter.carrierSet = ((FilterResults) results).carrierSet;

                if (results.count > 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyDataSetInvalidated();
                }
            }
        }

        /**
         * Carries the constraint set alongside the filtered values from performFiltering to
         * publishResults.
         */
        public static class FilterResults extends FilterOutcome {

            public final Set<CharSequence> carrierSet;

            public FilterResults(Set<CharSequence> carrierSet) {
                super();
                this.carrierSet = carrierSet;
            }
        }
    }

    public static class Model {

        /**
         * Ascending by amount, with equal amounts comparing as 0; the ints are compared rather
         * than subtracted, so extreme values cannot overflow.
         */
        public static final Comparator<Model> AMOUNT_COMPARATOR = new Comparator<Model>() {
            @Override
            public int compare(Model lhs, Model rhs) {
                return lhs.amount < rhs.amount ? -1 : lhs.amount == rhs.amount ? 0 : 1;
            }
        };

        public static class BillDetailItem extends DeepCopyable {

            @Expose
            public final String item;

            @Expose
            public final float value;

            public static final String VALUE_FORMAT = "%.2f";

            @Expose
            public final String displayValue;

            /**
             * Formats with two decimals in Locale.US, so 12.5f becomes 12.50 with a dot separator
             * whatever the device locale.
             */
            public BillDetailItem(String item, float value) {
                this(item, value, String.format(Locale.US, VALUE_FORMAT, value));
            }

            public BillDetailItem(String item, float value, String displayValue) {
                this.item = item;
                this.value = value;
                this.displayValue = displayValue;
            }

            /**
             * The fields are a String and a float, both immutable, so copying them gives an
             * independent item.
             */
            public BillDetailItem(BillDetailItem copyFrom) {
                this.item = copyFrom.item;
                this.value = copyFrom.value;
                this.displayValue = copyFrom.displayValue;
            }

            @Override
            public String toString() {
                return "BillDetailItem [item=" + item + ", value=" + value + "]";
            }

            @Override
            public BillDetailItem deepCopy() {
                return new BillDetailItem(this);
            }
        }

        public static class BillDetailsGroup extends DeepCopyable {

            public final String group;

            public final BillEntry[] entries;

            public BillDetailsGroup(String group, BillEntry[] entries) {
                this.group = group;
                this.entries = entries;
            }

            public BillDetailsGroup(BillDetailsGroup copyFrom) {
                this.group = copyFrom.group;
                this.entries = copyFrom.entries;
            }

            @Override
            public String toString() {
                return "BillDetailsGroup [item=" + group + ", entries=" + Arrays.toString(entries) + "]";
            }

            @Override
            public BillDetailsGroup deepCopy() {
                return new BillDetailsGroup(this);
            }
        }

        public static class TariffDetailItem implements Parcelable {

            @Expose
            public final String item;

            @Expose
            public final String value;

            public TariffDetailItem(String item, String value) {
                this.item = item;
                this.value = value;
            }

            /**
             * Reads in the same order writeToParcel writes, item then value; changing one order
             * without the other would swap the fields.
             */
            protected TariffDetailItem(Parcel in) {
                item = in.readString();
                value = in.readString();
            }

            @Override
            public String toString() {
                return "TariffDetailItem [item=" + item + ", value=" + value + "]";
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(item);
                dest.writeString(value);
            }

            /**
             * Parcelable requires this static field to rebuild items and arrays from a Parcel.
             */
            public static final Creator<TariffDetailItem> CREATOR = new Creator<TariffDetailItem>() {
                @Override
                public TariffDetailItem createFromParcel(Parcel source) {
                    return new TariffDetailItem(source);
                }

                @Override
                public TariffDetailItem[] newArray(int size) {
                    return new TariffDetailItem[size];
                }
            };
        }

        /**
         * Matched against the adapter's selection and returned by getItemId as the row's stable
         * id.
         */
        @Expose
        final int id;

        @Expose
        public final String carrierName;

        @Expose
        public final String[] titles;

        @Expose
        public final String subtitle;

        @Expose
        public final String currency;

        @Expose
        public final String type;

        @Expose
        public final String packageType;

        @Expose
        public final int amount;

        /**
         * Set once from amount in the constructor (350 becomes "350"), so getView binds text
         * without converting each time.
         */
        @Expose
        final String amountString;

        @Expose
        public final Model.BillDetailItem[] details;

        @Expose
        public final List<Model.TariffDetailItem[]> tariffDetail;

        @Expose
        public final List<String> fnfNumbers;

        public SparseArray<BillDetailsGroup[]> billDetails;

        /**
         * Cache for getTotalBill; 0 means not yet computed.
         */
        public float totalBill;

        @Expose
        public final List<SubscriptionCode> subscriptionCodeList;

        public Model(
                int id,
                String carrierName,
                String[] titles,
                String subtitle,
                String currency,
                int amount,
                String type,
                String packageType,
                Model.BillDetailItem[] details,
                List<TariffDetailItem[]> tariffDetail,
                List<String> fnfNumbers,
                SparseArray<BillDetailsGroup[]> billDetails,
                List<SubscriptionCode> subscriptionCodeList) {

            this.id = id;
            this.carrierName = carrierName;
            this.titles = titles;
            this.subtitle = subtitle;
            this.currency = currency;
            this.amount = amount;
            this.amountString = Integer.toString(amount);
            this.type = type;
            this.packageType = packageType;
            this.details = details;
            this.tariffDetail = tariffDetail;
            this.fnfNumbers = fnfNumbers;
            this.billDetails = billDetails;
            this.subscriptionCodeList = subscriptionCodeList;
        }

        /**
         * Sums the values in details on the first call, caches the sum in totalBill, and truncates
         * it to int: 12.5 and 7.75 give 20.25, returned as 20. A sum of exactly 0 is recomputed on
         * every call, and a nonzero totalBill set from outside is returned without summing.
         * details must not be null.
         */
        public int getTotalBill() {
            if (totalBill == 0.0) {
                for (Model.BillDetailItem tariff : details) {
                    totalBill += tariff.value;
                }
            }
            return (int) totalBill;
        }

        @Override
        public String toString() {
            return "Model{" +
                    ", carrierName='" + carrierName + '\'' +
                    ", title='" + Arrays.toString(titles) + '\'' +
                    ", subtitle='" + subtitle + '\'' +
                    ", currency='" + currency + '\'' +
                    ", type='" + type + '\'' +
                    ", packageType='" + packageType + '\'' +
                    ", amount=" + amount +
                    ", amountString='" + amountString + '\'' +
                    ", details=" + Arrays.toString(details) +
                    ", tariffDetail=" + tariffDetail +
                    ", fnfNumbers=" + fnfNumbers +
                    ", billDetails=" + billDetails +
                    '}';
        }
    }

    /**
     * Looks up a row's views once and stores itself as the row's tag, so getView can rebind a
     * recycled row without searching its views again.
     */
    class ViewHolder {

        public final ImageView iconView;
        public final TextView titleView;
        /**
         * Three slots, filled from titles[1] to titles[3] by getView.
         */
        public final TextView[] subTitleViews = new TextView[3];
        public final TextView currencyView;
        public final TextView typeView;
        public final TextView amountView;
        public final TextView savingsView;
        public final View packageTypeIndicator;

        public ViewHolder(View v) {
            iconView = (ImageView) v.findViewById(R.id.icon);
            titleView = (TextView) v.findViewById(R.id.title);
            subTitleViews[0] = (TextView) v.findViewById(R.id.sub_title1);
            subTitleViews[1] = (TextView) v.findViewById(R.id.sub_title2);
            subTitleViews[2] = (TextView) v.findViewById(R.id.sub_title3);
            currencyView = (TextView) v.findViewById(R.id.currency);
            typeView = (TextView) v.findViewById(R.id.type);
            amountView = (TextView) v.findViewById(R.id.amount);
            savingsView = (TextView) v.findViewById(R.id.savings);
            packageTypeIndicator = v.findViewById(R.id.packageTypeIndicator);

            v.setTag(this);
        }
    }

    /**
     * Restores ascending amount order through the base class's sort.
     */
    public void sort() {
        sort(Model.AMOUNT_COMPARATOR);
    }
}
