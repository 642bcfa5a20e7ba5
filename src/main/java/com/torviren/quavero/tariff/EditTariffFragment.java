/*
 * Edits the rates of one tariff row as a sectioned list. A static table of fourteen items in four
 * sections maps each list row to a database column, and the adapter renders the values held in a
 * ContentValues map. Clicking a row opens ValueInputFragment, whose validated number comes back
 * through doPositiveClick, is converted for storage, put into the shared mContentValues and
 * written at once by the retained DatabaseWorkerFragment on an AsyncTask. A loader reads the
 * tariff row and its friends-and-family numbers, replacing mContentValues and fnfPhoneNumbers when
 * it finishes. A negative id argument selects new mode, where a default row is inserted first and
 * the loader starts only after the insert reports the real id; done and discard then keep or
 * delete that row.
 */
package com.torviren.quavero.tariff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torviren.quavero.CursorListLoader;
import com.torviren.quavero.R;
import com.torviren.quavero.database.TariffsTable;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.MiscUtils;
import com.torviren.quavero.util.SqlSelectBuilder;
import com.torviren.quavero.widget.PinnedHeaderAdapter;
import com.torviren.quavero.widget.PinnedHeaderListView;
import com.google.i18n.phonenumbers.NumberParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditTariffFragment extends ListFragment implements LoaderCallbacks<Cursor[]> {
    /**
     * Callback that RowInsertTask invokes on the main thread with the id returned by insertTariff.
     */
    public static interface FinishListener {
        void onFinished(long id);
    }

    /**
     * Describes one editable row: the string resource for its label, the column it reads and
     * writes in the tariff ContentValues, and the index into mSectionsArray of its section.
     * Subclasses decide how the stored int is shown, parsed back and converted, and N is the
     * number type the dialog works with.
     */
    static abstract class TariffItem<N extends Number> implements Parcelable {
        protected int labelRes;
        protected String columnName;
        protected int sectionPostion;

        public TariffItem(int sectionPostion, int labelRes, String columnName) {
            this.labelRes = labelRes;
            this.columnName = columnName;
            this.sectionPostion = sectionPostion;
        }

        /**
         * Reads fields in the same order writeToParcel writes them: label, column, section.
         * Subclasses that add fields must read them after calling this constructor.
         */
        public TariffItem(Parcel parcel) {
            labelRes = parcel.readInt();
            columnName = parcel.readString();
            sectionPostion = parcel.readInt();
        }

        public abstract String getDisplayValueString(int value);

        public abstract int getValue(ContentValues cv);

        public abstract int getMaxValue();

        public abstract N getDisplayValue(int value);

        public abstract String getSymbol();

        public abstract String getPostFix();

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(labelRes);
            dest.writeString(columnName);
            dest.writeInt(sectionPostion);
        }

        /**
         * Called on each edit of the dialog's text. It may change the Editable in place, and it
         * returns the parsed value, which is 0 for empty input.
         */
        public abstract N validate(Editable cs);

        /**
         * Turns the number returned by validate back into the int stored in the column. The value
         * passed must be of type N, because subclasses cast it.
         */
        public abstract int convertForDatabase(Number value);

        public abstract int getInputType();
    }

    static class IntegerTariffItem extends TariffItem<Integer> {
        /**
         * Lets the item travel inside the dialog's argument Bundle. Each concrete subclass
         * declares its own CREATOR so the right type is rebuilt.
         */
        public static final Parcelable.Creator<IntegerTariffItem> CREATOR = new Parcelable.Creator<IntegerTariffItem>() {
            @Override
            public IntegerTariffItem createFromParcel(Parcel source) {
                return new IntegerTariffItem(source);
            }

            @Override
            public IntegerTariffItem[] newArray(int size) {
                return new IntegerTariffItem[size];
            }
        };

        public IntegerTariffItem(int sectionPostion, int labelRes, String columnName) {
            super(sectionPostion, labelRes, columnName);
        }

        public IntegerTariffItem(Parcel parcel) {
            super(parcel);
        }

        @Override
        public String getDisplayValueString(int value) {
            return Integer.toString(getDisplayValue(value));
        }

        /**
         * Any exception thrown while reading or unboxing the column yields 0 instead of failing
         * the row.
         */
        public int getValue(ContentValues cv) {
            try {
                return MiscUtils.unboxInt(cv.getAsInteger(columnName));
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int getMaxValue() {
            return 10000;
        }

        public Integer getDisplayValue(int value) {
            // The cast truncates the converted value toward zero, so whole-number items show no
            // fraction.
            return (int) TariffsTable.fromHundredths(value);
        }

        @Override
        public String getSymbol() {
            return "";
        }

        @Override
        public String getPostFix() {
            return "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        @Override
        public Integer validate(Editable cs) {
            // Example: with the limit of 10000, typing a fifth digit that makes 10001 removes that
            // last character, leaving 1000 in the field. Text that fails to parse clears the field
            // and yields 0.
            int ret = 0;
            try {
                if (cs.length() > 0) {
                    ret = Integer.parseInt(cs.toString());
                    if (ret > getMaxValue()) {
                        // Only the newest character is removed. Changing the Editable from inside
                        // afterTextChanged makes the TextWatcher fire again on the shortened text.
                        cs.delete(cs.length() - 1, cs.length());
                    }
                } else
                    ret = 0;
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    ret = 0;
                    cs.clear();
                    ret = 0;
                } catch (Exception clearException) {
                    clearException.printStackTrace();
                }
            }
            return ret;
        }

        @Override
        public int convertForDatabase(Number value) {
            // The cast holds because the value comes from this item's own validate, which returns
            // an Integer.
            return TariffsTable.toHundredths((Integer) value);
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }
    }

    /**
     * Whole-number item that appends a unit suffix such as " Min" to the displayed value; the
     * dialog also shows that suffix beside its input.
     */
    static class MonthlyFreeTariffItem extends IntegerTariffItem {
        public static final Parcelable.Creator<MonthlyFreeTariffItem> CREATOR = new Parcelable.Creator<MonthlyFreeTariffItem>() {
            @Override
            public MonthlyFreeTariffItem createFromParcel(Parcel source) {
                return new MonthlyFreeTariffItem(source);
            }

            @Override
            public MonthlyFreeTariffItem[] newArray(int size) {
                return new MonthlyFreeTariffItem[size];
            }
        };
        private final String mPostFix;

        public MonthlyFreeTariffItem(int sectionPostion, int labelRes, String columnName,
                String postFix) {
            super(sectionPostion, labelRes, columnName);
            mPostFix = postFix;
        }

        /**
         * Reads the suffix after the base fields, matching the order in writeToParcel below.
         */
        public MonthlyFreeTariffItem(Parcel parcel) {
            super(parcel);
            mPostFix = parcel.readString();
        }

        @Override
        public String getPostFix() {
            return mPostFix;
        }

        @Override
        public String getDisplayValueString(int value) {
            return Integer.toString(getDisplayValue(value)) + getPostFix();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written last so that the Parcel constructor's super call consumes the base fields
            // first.
            dest.writeString(mPostFix);
        }
    }

    static class FloatTariffItem extends TariffItem<Float> {
        public static final Parcelable.Creator<FloatTariffItem> CREATOR = new Parcelable.Creator<FloatTariffItem>() {
            @Override
            public FloatTariffItem createFromParcel(Parcel source) {
                return new FloatTariffItem(source);
            }

            @Override
            public FloatTariffItem[] newArray(int size) {
                return new FloatTariffItem[size];
            }
        };

        public FloatTariffItem(int sectionPostion, int labelRes, String columnName) {
            super(sectionPostion, labelRes, columnName);
        }

        public FloatTariffItem(Parcel parcel) {
            super(parcel);
        }

        @Override
        public String getDisplayValueString(int value) {
            return Float.toString(getDisplayValue(value));
        }

        /**
         * Uses the same lookup as the integer item: a read failure gives 0.
         */
        public int getValue(ContentValues cv) {
            try {
                return MiscUtils.unboxInt(cv.getAsInteger(columnName));
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int getMaxValue() {
            return 10000;
        }

        public Float getDisplayValue(int value) {
            return TariffsTable.fromHundredths(value);
        }

        @Override
        public String getSymbol() {
            // Read from the static field at call time rather than stored in the Parcel. Every
            // float item therefore shows the currency preference that is current when it is drawn
            // or when its dialog is built.
            return mCurrencySymbol;
        }

        @Override
        public String getPostFix() {
            return "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        @Override
        public Float validate(Editable cs) {
            // A leading dot is padded, so ".5" becomes "0.5" before parsing. A parse failure
            // clears the field and gives 0. If clearing itself throws, 0 is returned without the
            // decimal trim below.
            float ret = 0;
            try {
                if (cs.length() > 0) {
                    // Editing the text here re-fires afterTextChanged, so validate runs again on
                    // the padded text.
                    if (cs.charAt(0) == '.')
                        cs.insert(0, "0");
                    ret = Float.parseFloat(cs.toString());
                    if (ret > getMaxValue()) {
                        cs.delete(cs.length() - 1, cs.length());
                    }
                } else
                    ret = 0;
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    ret = 0;
                    cs.clear();
                } catch (Exception clearException) {
                    clearException.printStackTrace();
                    return ret;
                }
                ret = 0;
            }
            // keep at most two decimal places
            try {
                int idx = cs.toString().indexOf(".");
                // For "12.345" the dot is at index 2 and 2+3=5 is below the length 6, so the
                // characters from index 5 on are deleted, leaving "12.34". Text such as "12.34"
                // (length 5) is left as it is.
                if (idx != -1 && (idx + 2 + 1) < cs.length()) {
                    cs.delete(idx + 3, cs.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        public int convertForDatabase(Number value) {
            return TariffsTable.toHundredths((Float) value);
        }

        @Override
        public int getInputType() {
            // The decimal flag lets the keyboard offer a point, which validate then limits to two
            // places.
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
    }

    /**
     * Float item capped at 100. Its symbol is a fixed "@" instead of the currency, and its value
     * is shown with a % suffix.
     */
    static class PercentTariffItem extends FloatTariffItem {
        public static final Parcelable.Creator<PercentTariffItem> CREATOR = new Parcelable.Creator<PercentTariffItem>() {
            @Override
            public PercentTariffItem createFromParcel(Parcel source) {
                return new PercentTariffItem(source);
            }

            @Override
            public PercentTariffItem[] newArray(int size) {
                return new PercentTariffItem[size];
            }
        };

        public PercentTariffItem(int sectionPostion, int labelRes, String columnName) {
            super(sectionPostion, labelRes, columnName);
        }

        public PercentTariffItem(Parcel parcel) {
            super(parcel);
        }

        @Override
        public String getDisplayValueString(int value) {
            // String concatenation formats the Float the same way Float.toString does and then
            // adds the suffix.
            return getDisplayValue(value) + getPostFix();
        }

        @Override
        public int getMaxValue() {
            return 100;
        }

        @Override
        public String getSymbol() {
            return "@";
        }

        @Override
        public String getPostFix() {
            return "%";
        }
    }

    /**
     * Holds a title and the adapter position of the first item in that section. mSectionsArray
     * keeps these in list order, so a section's index equals the sectionPostion stored in its
     * items.
     */
    static class Section {
        String title;
        int position;

        public Section(String title, int position) {
            this.title = title;
            this.position = position;
        }
    }

    /**
     * Shows the static item list and indexes its rows by section for the pinned header. Values
     * come from the adapter's own ContentValues reference, which the fragment replaces through
     * setContentValues after each load or edit.
     */
    final static class TariffAdapter extends ArrayAdapter<TariffItem<? extends Number>> implements
            AbsListView.OnScrollListener, SectionIndexer, PinnedHeaderAdapter {
        /**
         * Starts empty, so rows show no value until the first load or edit supplies data.
         */
        private ContentValues mContentValues = new ContentValues();
        final EditTariffFragment fragment;

        public TariffAdapter(EditTariffFragment fragment, Context context, int resId, List objects) {
            super(context, resId, objects);
            this.fragment = fragment;
        }

        /**
         * Keeps the caller's map by reference, so later puts into that same map appear at the next
         * redraw.
         */
        public void setContentValues(ContentValues cv) {
            mContentValues = cv;
            notifyDataSetChanged();
        }

        /**
         * Caches the three text views of a row and stores itself as the view's tag, so recycled
         * views skip findViewById.
         */
        static class ViewHolder {
            final TariffAdapter adapter;
            TextView name;
            TextView unit;
            TextView value;

            public ViewHolder(TariffAdapter adapter, View view) {
                this.adapter = adapter;
                name = (TextView) view.findViewById(R.id.elementName);
                unit = (TextView) view.findViewById(R.id.elementUnit);
                value = (TextView) view.findViewById(R.id.elementValue);
                view.setTag(this);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView inflates a new row and builds its holder, which tags the view. A
            // recycled view's holder comes back from the tag.
            ViewHolder vh = convertView == null ? new ViewHolder(this, convertView = LayoutInflater
                    .from(getContext()).inflate(R.layout.tariff_item, null))
                    : (ViewHolder) convertView.getTag();
            final TariffItem<? extends Number> item = getItem(position);
            vh.name.setText(item.labelRes);
            vh.unit.setText(item.getSymbol());
            // With an empty map the value text is not set at all.
            if (mContentValues.size() != 0) {
                vh.value.setText(item.getDisplayValueString(item.getValue(mContentValues)));
            }
            bindSectionHeader(convertView, position);
            return convertView;
        }

        /**
         * Only the first row of each section shows the title. Other rows show the divider instead,
         * because setupListView sets the list's own divider height to 0.
         */
        private void bindSectionHeader(View view, int position) {
            final TextView text = (TextView) view.findViewById(R.id.header_text);
            final View divider = view.findViewById(R.id.list_divider);
            int section = getSectionForPosition(position);
            // Example: position 5 is in section 1, whose first position is 5, so it shows
            // "OTHERS". Position 6 is also in section 1 but is not its first row, so it shows the
            // divider.
            if (getPositionForSection(section) == position) {
                String title = ((Section) getSections()[section]).title;
                text.setText(title);
                text.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
            } else {
                text.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getPositionForSection(int section) {
            // Asking for the section after the last one (index 4) returns -1, which
            // getPinnedHeaderState reads as having no next section.
            return section >= mSectionsArray.length ? -1 : mSectionsArray[section].position;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Reads the section index stored on the item itself, so the position must be within
            // the item list.
            return getItem(position).sectionPostion;
        }

        @Override
        public Object[] getSections() {
            return mSectionsArray;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // The list forwards its scroll events here through setupListView, and the pinned
            // header is reconfigured for the first visible row.
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public int getPinnedHeaderState(int position) {
            // Returns 0 for a negative position, 2 for the last row of a section that has a
            // following section, and 1 otherwise. Example: position 4 is the last CALLS row and
            // OTHERS starts at 5, so 4 == 5 - 1 gives 2. Position 13 is in the last section, has
            // no next section, and gives 1.
            if (position < 0) {
                return 0;
            }

            int section = getSectionForPosition(position);
            int nextSectionPosition = getPositionForSection(section + 1);
            // last item of a section that is followed by another section
            if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
                return 2;
            }

            return 1;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            TextView textView = (TextView) header;
            int section = getSectionForPosition(position);
            String title = ((Section) getSections()[section]).title;
            textView.setText(title);
            // Full alpha uses the fragment's colors as they are. Any other alpha keeps their red,
            // green and blue and replaces only the alpha, so the background and the text fade
            // together.
            if (alpha == 255) {
                textView.setBackgroundColor(fragment.mPinnedHeaderBackgroundColor);
                textView.setTextColor(fragment.mPinnedHeaderTextColor);
            } else {
                textView.setBackgroundColor(Color.argb(alpha,
                        Color.red(fragment.mPinnedHeaderBackgroundColor),
                        Color.green(fragment.mPinnedHeaderBackgroundColor),
                        Color.blue(fragment.mPinnedHeaderBackgroundColor)));
                textView.setTextColor(Color.argb(alpha, Color.red(fragment.mPinnedHeaderTextColor),
                        Color.green(fragment.mPinnedHeaderTextColor),
                        Color.blue(fragment.mPinnedHeaderTextColor)));
            }
        }
    }

    private static final String ClASS_TAG = "EditTariffFragment";

    public static final String ID_KEY = EditTariffFragment.class.getName() + ".ID_KEY";

    private static final int REQUEST_FNF_NUMBERS = 0;

    /**
     * Static list shared by every instance and every adapter; the static initializer below fills
     * it once.
     */
    private static List<TariffItem<? extends Number>> mItems = new ArrayList<TariffItem<? extends Number>>();

    private static final int MODE_EDIT = 0, MODE_NEW = 1;

    /**
     * Set in onCreate from the sign of the ID_KEY argument.
     */
    private int mode;

    /**
     * Static so the static nested float items can read it. It is set from the "currency"
     * preference in onResume and whenever that preference changes.
     */
    static String mCurrencySymbol;

    /**
     * Colors for the pinned header, read by TariffAdapter.configurePinnedHeader.
     */
    int mPinnedHeaderBackgroundColor, mPinnedHeaderTextColor;

    /**
     * Built by the static initializer; the adapter's SectionIndexer methods index into it.
     */
    static Section[] mSectionsArray;

    private TariffAdapter mAdapter;

    /**
     * The tariff row being edited. It starts empty, or as defaults in new mode, is replaced by the
     * loaded row in onLoadFinished, and is updated in place by doPositiveClick, onActivityResult
     * and done. Its "_id" decides between insert and update in DatabaseWorkerFragment.
     */
    ContentValues mContentValues = new ContentValues();

    /**
     * Friends-and-family numbers kept with the row. They are rebuilt on each load and replaced by
     * the result from FnfActivity.
     */
    ArrayList<FnfFragment.PhoneNumber> fnfPhoneNumbers = new ArrayList<FnfFragment.PhoneNumber>();

    /**
     * Set once any value is saved through the dialog; in edit mode onBackPressed then reports
     * RESULT_OK.
     */
    private boolean mResultOkFlag;

    static {
        // Each section records the current item count as its first position, and its items then
        // carry that section's index. The result is 14 items: CALLS 0 to 4, OTHERS 5 to 7, MONTHLY
        // RENTALS 8 to 11 and TAXES 12 to 13.
        List<Section> sections = new ArrayList<Section>();
        int position = mItems.size();
        sections.add(new Section("CALLS", position));
        int section = sections.size() - 1;
        mItems.add(new FloatTariffItem(section,
                R.string.label_package_plan_peak_current_network, "package_peak_hours_same_network"));
        mItems.add(new FloatTariffItem(section,
                R.string.label_package_plan_off_peak_current_network,
                "package_off_peak_hours_same_network"));
        mItems.add(new FloatTariffItem(section,
                R.string.label_package_plan_peak_other_network, "package_peak_hours_other_network"));
        mItems.add(new FloatTariffItem(section,
                R.string.label_package_plan_off_peak_other_network,
                "package_off_peak_hours_other_network"));
        mItems.add(new MonthlyFreeTariffItem(section,
                R.string.label_package_plan_charging_pulse, "call_charging_pulse", " Sec"));
        position = mItems.size();
        sections.add(new Section("OTHERS", position));
        section = sections.size() - 1;
        mItems.add(new FloatTariffItem(section, R.string.label_package_plan_sms,
                "package_sms"));
        mItems.add(new FloatTariffItem(section, R.string.label_package_plan_gprs,
                "package_gprs"));
        mItems.add(new FloatTariffItem(section, R.string.label_package_plan_mms,
                "package_mms"));
        position = mItems.size();
        sections.add(new Section("MONTHLY RENTALS", position));
        section = sections.size() - 1;
        mItems.add(new FloatTariffItem(section,
                R.string.label_package_plan_line_rent, "line_rent"));
        mItems.add(new MonthlyFreeTariffItem(section,
                R.string.label_package_plan_free_minutes, "package_free_minutes", " Min"));
        mItems.add(new MonthlyFreeTariffItem(section, R.string.label_package_plan_free_sms,
                "package_free_sms", " SMS"));
        mItems.add(new MonthlyFreeTariffItem(section, R.string.label_package_plan_free_gprs,
                "package_free_gprs", " MB"));
        position = mItems.size();
        sections.add(new Section("TAXES", position));
        section = sections.size() - 1;
        mItems.add(new PercentTariffItem(section,
                R.string.label_package_plan_excise_duty, "tax_federal_excise_duty"));
        mItems.add(new PercentTariffItem(section,
                R.string.label_package_plan_withholding_tax, "tax_withholding"));
        // toArray with an empty array allocates a new array sized to the four sections.
        mSectionsArray = sections.toArray(new Section[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Empty arguments close the activity at once. Otherwise the mode is set, the header colors
        // are chosen and the retained worker is found or added. In new mode the row is then
        // created or recovered, and the done/discard bar is installed.
        super.onCreate(savedInstanceState);
        if (getArguments().isEmpty()) {
            getActivity().finish();
            return;
        }
        // Bundle.getLong returns 0 when the key is missing, so a non-empty Bundle without ID_KEY
        // selects edit mode.
        mode = getArguments().getLong(ID_KEY) < 0 ? MODE_NEW : MODE_EDIT;
        mPinnedHeaderBackgroundColor = getResources().getColor(R.color.holo_blue_light);
        mPinnedHeaderTextColor = Color.WHITE;
        FragmentManager fm = getFragmentManager();
        // The tag must equal DatabaseWorkerFragment.TAG so that later DatabaseWorkerFragment.get
        // calls find this instance. A retained worker from before recreation is reused.
        DatabaseWorkerFragment wf = (DatabaseWorkerFragment) fm.findFragmentByTag("databaseUpdateFragment");
        if (wf == null) {
            wf = new DatabaseWorkerFragment();
            wf.setTargetFragment(this, REQUEST_FNF_NUMBERS);
            fm.beginTransaction().add(wf, "databaseUpdateFragment").commit();
        }
        // A new tariff is inserted at once with default values. When the insert finishes, a loader
        // is started for the new id. That loaded row puts "_id" into mContentValues, so later
        // saves take the update path instead of inserting again. After recreation the saved id is
        // loaded instead of inserting another row.
        if (mode == MODE_NEW) {
            if (savedInstanceState != null && savedInstanceState.containsKey(ID_KEY)) {
                mContentValues.put("_id", savedInstanceState.getLong(ID_KEY));
                initLoader(savedInstanceState, this);
            } else {
                TariffsTable.putDefaults(mContentValues);
                wf.insertOrUpdate(mContentValues, new FinishListener() {
                    @Override
                    public void onFinished(long id) {
                        Log.e("onFinished", "id:" + id);
                        Bundle b = new Bundle();
                        b.putLong(ID_KEY, id);
                        // The id here is the real row id: in new mode this is the only loader.
                        EditTariffFragment.this.initLoader(b, EditTariffFragment.this);
                    }
                });
            }
            // Only new mode replaces the action bar; edit mode keeps the normal bar and relies on
            // back to finish.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            final View customNav = ((LayoutInflater) actionBar.getThemedContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.actionbar_custom_view_done_discard, null); // layout to contain custom button/textview

            customNav.findViewById(R.id.actionbar_done).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            done();
                        }
                    });
            customNav.findViewById(R.id.actionbar_discard).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            discard();
                        }
                    });
            // Show the custom action bar view and hide the normal Home icon and title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setCustomView(customNav, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT)); // the done/discard bar fills the whole action bar
        }
    }

    final void done() {
        // A blank name sets an error on the field and keeps the screen open. Otherwise the name is
        // stored and the row is written with the current friends-and-family numbers, as an update
        // when "_id" is present and as an insert otherwise. The activity then finishes with
        // RESULT_OK.
        EditText editText = (EditText) getView().findViewById(R.id.name);
        String name = editText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            editText.setError(getString(R.string.tariff_name_required));
            return;
        }
        mContentValues.put("package_name", name);
        DatabaseWorkerFragment dw = DatabaseWorkerFragment.get(getFragmentManager());
        dw.insertOrUpdate(mContentValues, fnfPhoneNumbers);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    public void onBackPressed() {
        // In edit mode, values are already written by doPositiveClick, so back only reports
        // whether any value changed. In new mode back discards, which deletes the row inserted in
        // onCreate.
        if (mode == MODE_EDIT) {
            if (mResultOkFlag) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        } else
            discard();
    }

    public void discard() {
        // With no "_id" yet, the worker deletes id -1. Exceptions, for example from a missing
        // worker returned as null, are swallowed so the activity still finishes with
        // RESULT_CANCELED.
        try {
            DatabaseWorkerFragment dw = DatabaseWorkerFragment.get(getFragmentManager());
            dw.delete(mContentValues);
        } catch (Exception e) {
        }
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    /**
     * Held in a field so the registered listener stays strongly reachable, because shared
     * preferences keep listeners only weakly. A missing preference falls back to "$".
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("currency")) {
                mCurrencySymbol = sharedPreferences.getString(key, "$");
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without "_id" nothing is saved, and onCreate in new mode then inserts a new default row.
        if (mContentValues.containsKey("_id"))
            outState.putLong(ID_KEY, mContentValues.getAsLong("_id"));
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        // Calling the listener directly loads the current symbol, since registration alone reports
        // only later changes.
        mOnSharedPreferenceChangeListener.onSharedPreferenceChanged(prefs, "currency");
    }

    @Override
    public void onPause() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Pairs with the registration in onResume, so no updates arrive while the fragment is
        // paused.
        prefs.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tariff, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity ac = getActivity();
        ListView listView = getListView();

        // Inflated with the list as parent so its layout params resolve, but not attached; it is
        // added as a footer below.
        final Button addFnFButton = (Button) LayoutInflater.from(ac).inflate(R.layout.tariff_fnf_button, listView, false);
        addFnFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), FnfActivity.class);
                i.putExtra("currencySymbol", mCurrencySymbol);
                // Bill and numbers are sent only when the row already has a friends-and-family
                // value. Otherwise FnfActivity starts with just the currency.
                if (mContentValues.containsKey("pacakge_friends_and_family")) {
                    i.putExtra("bill", mContentValues.getAsInteger("pacakge_friends_and_family"));
                    i.putExtra("numbers", fnfPhoneNumbers);
                }
                startActivityForResult(i, REQUEST_FNF_NUMBERS);
            }
        });
        // Added before setListAdapter, which ListView requires on older platform versions. Passing
        // false for isSelectable keeps the footer out of onListItemClick.
        listView.addFooterView(addFnFButton, null, false);

        // The item list is the static mItems, so all instances show the same rows. getView
        // inflates tariff_item itself.
        mAdapter = new TariffAdapter(this, ac, R.id.elementName, mItems);
        setListAdapter(mAdapter);

        setupListView(view);
        // In new mode the id here is negative: its loader starts with the real row id in
        // onFinished, as an empty load would wipe the friends-and-family numbers picked meanwhile.
        if (mode == MODE_EDIT)
            initLoader(getArguments(), this);
        // The name field is needed only in new mode, where done requires it.
        if (mode == MODE_EDIT)
            view.findViewById(R.id.name).setVisibility(View.GONE);
        else if (mode == MODE_NEW)
            view.findViewById(R.id.name).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from FnfActivity is handled. The bill (-1 if the extra is missing) and
        // the returned numbers replace the current ones and are written at once. Any other result
        // leaves the row unchanged.
        switch (requestCode) {
            case REQUEST_FNF_NUMBERS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        mContentValues.put("pacakge_friends_and_family",
                                data.getIntExtra("bill", -1));
                        fnfPhoneNumbers = (ArrayList<FnfFragment.PhoneNumber>) data.getSerializableExtra("numbers");
                        DatabaseWorkerFragment wf = DatabaseWorkerFragment.get(getFragmentManager());
                        wf.insertOrUpdate(mContentValues, fnfPhoneNumbers);
                        break;
                }
                break;
        }
    }

    final void initLoader(Bundle args, LoaderCallbacks<Cursor[]> callback) {
        // The loader id is derived from the row id with MiscUtils.hashOf. An existing loader with
        // that id is restarted so it picks up the new args, since LoaderManager.initLoader would
        // reuse the existing loader and ignore them.
        int id = MiscUtils.hashOf(args.getLong(ID_KEY), ClASS_TAG);
        LoaderManager lm = getLoaderManager();
        Loader<?> loader = lm.getLoader(id);
        if (loader != null) {
            lm.restartLoader(id, args, callback);
        } else {
            lm.initLoader(id, args, callback);
        }
    }

    private void setupListView(View view) {
        // The layout's list must be a PinnedHeaderListView or the cast fails. The adapter is also
        // the scroll listener, which drives the pinned header.
        PinnedHeaderListView listView = (PinnedHeaderListView) view.findViewById(android.R.id.list);
        View pinnedHeader = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_header,
                listView, false);
        listView.setPinnedHeaderView(pinnedHeader);
        listView.setOnScrollListener(mAdapter);
        // Row dividers are drawn by each row's own list_divider view instead.
        listView.setDividerHeight(0);
    }

    @Override
    public Loader<Cursor[]> onCreateLoader(int id, Bundle bundle) {
        // Builds two queries for the same id: the tariff row by "_id" and its friends-and-family
        // rows by "tariff_id". onLoadFinished reads the results as cs[0] and cs[1], so their order
        // here matters.
        long rowId = bundle.getLong(ID_KEY);
        UsageDatabase db = UsageDatabase.getInstance(getActivity());
        SqlSelectBuilder queryBuilder = SqlSelectBuilder.create().addColumn("*")
                .fromTable(db.summaryTable).whereEquals("_id", rowId);
        SqlSelectBuilder fnfQueryBuilder = SqlSelectBuilder.create().addColumn("*")
                .fromTableWithAlias(db.summaryTable.fnfTable, true)
                .whereEquals("tariff_id", rowId);
        return new CursorListLoader(getActivity(), queryBuilder, fnfQueryBuilder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor[]> loader, Cursor[] cs) {
        Cursor c = cs[0];
        // A missing row (an empty first cursor) leaves mContentValues and the title unchanged, but
        // the number list is still rebuilt from the second cursor.
        if (c.moveToFirst()) {
            ContentValues cv = new ContentValues(c.getColumnCount());
            DatabaseUtils.cursorRowToContentValues(c, cv);
            // Replacing the map brings in "_id", which turns later writes into updates.
            mContentValues = cv;
            mAdapter.setContentValues(cv);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.getSupportActionBar().setTitle(cv.getAsString("package_name"));
        }
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Uppercasing with Locale.US keeps the region code in plain ASCII letters whatever the
        // device locale is.
        String countryId = tm.getNetworkCountryIso().toUpperCase(Locale.US);
        c = cs[1];
        // A fresh list replaces any numbers chosen before this load.
        fnfPhoneNumbers = new ArrayList<FnfFragment.PhoneNumber>();
        int idx = c.getColumnIndexOrThrow("normalized_number");
        // moveToNext from the initial position -1 visits each row. Numbers that fail to parse are
        // logged and skipped.
        while (c.moveToNext()) {
            String num = c.getString(idx);
            FnfFragment.PhoneNumber phoneNumber = null;
            try {
                phoneNumber = new FnfFragment.PhoneNumber(num, countryId);
            } catch (NumberParseException e) {
                e.printStackTrace();
                continue;
            }
            fnfPhoneNumbers.add(phoneNumber);
        }
        // Rewinds to before the first row, so a later delivery of the same cursor is read from the
        // start again.
        c.moveToPosition(-1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor[]> loader) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        TariffItem<? extends Number> item = (TariffItem<? extends Number>) mAdapter.getItem(position);
        // The dialog opens with the stored int for this item's column, as read by getValue.
        showDialog(item, item.getValue(mContentValues));
    }

    void showDialog(TariffItem<? extends Number> item, int value) {
        // Removes any dialog still tagged "dialog" and puts the transaction on the back stack, so
        // back closes the new dialog. DialogFragment.show commits the transaction, and the target
        // fragment is how the dialog reaches doPositiveClick and doNegativeClick.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        android.support.v4.app.DialogFragment df = ValueInputFragment.newInstance(item, value);
        df.setTargetFragment(this, 0);
        df.show(ft, "dialog");
    }

    protected void doPositiveClick(Number value, TariffItem<? extends Number> item) {
        // The value is converted by the same item that parsed it, stored in its column, written at
        // once and redrawn. The adapter may already share this map, and setContentValues also
        // notifies the list.
        int v = item.convertForDatabase(value);
        mContentValues.put(item.columnName, v);
        DatabaseWorkerFragment dw = DatabaseWorkerFragment.get(getFragmentManager());
        dw.insertOrUpdate(mContentValues);
        mAdapter.setContentValues(mContentValues);
        mResultOkFlag = true;
    }

    protected void doNegativeClick() {
    }

    /**
     * params[0] is the ContentValues and params[1] is a list of numbers or null; a null list
     * passes a null array to insertTariff. onPostExecute runs on the main thread and passes the
     * returned id to the listener, if there is one.
     */
    public static class RowInsertTask extends AsyncTask<Object, Void, Long> {
        private final Context mContext;

        private FinishListener finishListener;

        public RowInsertTask(Context context, FinishListener finishListener) {
            mContext = context;
            this.finishListener = finishListener;
        }

        @Override
        protected Long doInBackground(Object... params) {
            ContentValues cv = (ContentValues) params[0];
            List<FnfFragment.PhoneNumber> numbers = (List<FnfFragment.PhoneNumber>) params[1];
            FnfFragment.PhoneNumber[] phoneNumbers = null;
            if (numbers != null) {
                phoneNumbers = new FnfFragment.PhoneNumber[numbers.size()];
                numbers.toArray(phoneNumbers);
            }
            return UsageDatabase.getInstance(mContext).summaryTable.insertTariff(cv, phoneNumbers);
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            if (finishListener != null)
                finishListener.onFinished(aLong);
        }
    }

    /**
     * Expects params as the row id, the ContentValues and a list of numbers or null, in that
     * order, matching DatabaseWorkerFragment.insertOrUpdate.
     */
    static class RowUpdateTask extends AsyncTask<Object, Void, Boolean> {
        private final Context mContext;

        public RowUpdateTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Long id = (Long) params[0];
            ContentValues cv = (ContentValues) params[1];
            List<FnfFragment.PhoneNumber> numbers = (List<FnfFragment.PhoneNumber>) params[2];
            FnfFragment.PhoneNumber[] phoneNumbers = null;
            if (numbers != null) {
                phoneNumbers = new FnfFragment.PhoneNumber[numbers.size()];
                numbers.toArray(phoneNumbers);
            }
            return UsageDatabase.getInstance(mContext).summaryTable.updateTariff(id,
                    cv, phoneNumbers);
        }
    }

    /**
     * Deletes one tariff by id and returns true when at least one row was removed.
     */
    static class RowDeleteTask extends AsyncTask<Long, Void, Boolean> {
        private final Context mContext;

        public RowDeleteTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Long... ids) {
            final long id = ids[0];
            return UsageDatabase.getInstance(mContext).summaryTable.deleteTariffs(new long[]{id}) > 0;
        }
    }

    /**
     * Retained fragment that writes tariff rows to the database in the background.
     */
    public static class DatabaseWorkerFragment extends Fragment {

        private static final String TAG = "databaseUpdateFragment";

        /**
         * Returns null when no worker was added under TAG.
         */
        static DatabaseWorkerFragment get(FragmentManager fm) {
            return (DatabaseWorkerFragment) fm.findFragmentByTag(TAG);
        }

        /**
         * The public empty constructor lets the framework re-create the fragment.
         */
        public DatabaseWorkerFragment() {
        }

        public void delete(ContentValues cv) {
            // A map without "_id" deletes id -1.
            Long id = -1l;
            if (cv.containsKey("_id"))
                id = cv.getAsLong("_id").longValue();
            new EditTariffFragment.RowDeleteTask(getActivity())
                    .execute(id);
        }

        /**
         * The overloads pass null for the numbers, for the listener, or for both.
         */
        public void insertOrUpdate(ContentValues cv) {
            insertOrUpdate(cv, null, null);
        }

        public void insertOrUpdate(ContentValues cv,
                List<FnfFragment.PhoneNumber> numbers) {
            insertOrUpdate(cv, numbers, null);
        }

        public void insertOrUpdate(ContentValues cv, FinishListener finishListener) {
            insertOrUpdate(cv, null, finishListener);
        }

        public void insertOrUpdate(ContentValues cv,
                List<FnfFragment.PhoneNumber> numbers, FinishListener finishListener) {
            // A missing or negative "_id" inserts; otherwise the row is updated. The listener is
            // used only on the insert path. The tasks get the host activity as context, so the
            // worker must be attached when this is called.
            long rowId = -1l;
            if (cv.containsKey("_id"))
                rowId = cv.getAsLong("_id");
            FragmentActivity ac = getActivity();
            if (rowId < 0)
                new EditTariffFragment.RowInsertTask(ac, finishListener)
                        .execute(cv, numbers);
            else
                new EditTariffFragment.RowUpdateTask(ac)
                        .execute(rowId, cv, numbers);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance survives configuration changes, so onCreate of a recreated editor finds
            // it by tag instead of adding another.
            setRetainInstance(true);
        }
    }

    /**
     * Dialog for one item. The item and its starting stored value travel in the arguments, each
     * text change is validated into mValue, and the Set button sends that value to the target
     * fragment.
     */
    public static class ValueInputFragment extends android.support.v4.app.DialogFragment implements
            TextWatcher {

        Number mValue;

        TariffItem<? extends Number> mTariffItem;

        public ValueInputFragment() {
        }

        public static ValueInputFragment newInstance(TariffItem<? extends Number> item, int value) {
            ValueInputFragment dialog = new ValueInputFragment();
            Bundle args = new Bundle();
            // Works because every concrete item class has a CREATOR, and the arguments survive
            // recreation of the dialog.
            args.putParcelable("item", item);
            args.putInt("value", value);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final TariffItem<? extends Number> tariffItem = getArguments().getParcelable("item");
            mTariffItem = tariffItem;
            final int value = getArguments().getInt("value");
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.tariff_value_input_dialog, null);
            TextView range = (TextView) view.findViewById(R.id.range);
            // The range shows 0 to the item's maximum: 10000, or 100 for percent items.
            range.setText(getActivity().getString(R.string.tarrif_range, 0, tariffItem.getMaxValue()));
            if (!TextUtils.isEmpty(tariffItem.getSymbol())) {
                TextView preFix = (TextView) view.findViewById(R.id.preFix);
                preFix.setText(tariffItem.getSymbol());
            }
            if (!TextUtils.isEmpty(tariffItem.getPostFix())) {
                TextView postFix = (TextView) view.findViewById(R.id.postFix);
                postFix.setText(tariffItem.getPostFix());
            }
            EditText et = (EditText) view.findViewById(R.id.value);
            et.setInputType(tariffItem.getInputType());
            // The watcher is added before setText, so the initial text is validated too and mValue
            // is set even if the user changes nothing.
            et.addTextChangedListener(this);
            et.setText(tariffItem.getDisplayValue(value).toString());
            // The cursor is placed at the end so that typing appends.
            et.setSelection(et.getText().length());
            return new AlertDialog.Builder(getActivity())
                    .setTitle(tariffItem.labelRes)
                    .setView(view)
                    .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        // Sends the last value from validate together with the item rebuilt from
                        // the arguments; the target must be an EditTariffFragment.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((EditTariffFragment) getTargetFragment()).doPositiveClick(mValue,
                                    tariffItem);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((EditTariffFragment) getTargetFragment()).doNegativeClick();
                        }
                    })
                    .create();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // validate may rewrite s, which calls this method again on the new text.
            mValue = mTariffItem.validate(s);
        }
    }
}
