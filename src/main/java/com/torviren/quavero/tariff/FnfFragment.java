/*
 * Edits a bill amount and a list of phone numbers and hands both back to the hosting activity as
 * its result. The amount is kept in hundredths, with -1 meaning not yet entered. On first display
 * a bill dialog asks for it, and that dialog finishes the activity if dismissed. Setting the bill
 * opens the system contact picker. A CursorLoader resolves a picked contact to its parseable,
 * de-duplicated numbers: one is added directly, several go to a picker dialog. Both dialogs are
 * child fragments that report back by calling this fragment's onActivityResult with the internal
 * request codes, and list changes reach the activity through setResult.
 */
package com.torviren.quavero.tariff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.Styleable;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class FnfFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ActionMode.Callback, View.OnClickListener {

    /**
     * Keys shared by the fragment arguments, the saved state and the result intent; KEY_BILL also
     * carries the amount back from BillInputFragment.
     */
    public static final String KEY_BILL = "bill";
    public static final String KEY_CURRENCY_SYMBOL = "currencySymbol";
    public static final String KEY_NUMBERS = "numbers";

    /**
     * Only the number column is queried; onLoadFinished reads it with getColumnIndexOrThrow.
     */
    private static final String[] NUMBER_PROJECTION = {Phone.NUMBER};
    private static final String KEY_LOOKUP_URI = "lookup_uri";
    private static final String CONTACT_SELECTION = Phone.CONTACT_ID + " = ?";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_IS_CHANGED = "isChanged";
    private static final int LOAD_NUMBERS = 0;
    /**
     * Passed to startActivityForResult for the contact picker, and also used by the child dialogs,
     * which call onActivityResult directly with these codes.
     */
    private static final int REQUEST_CHOOSE_CONTACT = 1;
    private static final int REQUEST_GET_NUMBER = 2;
    private static final int REQUEST_SPECIFY_BILL = 3;

    private TextView billTextView;
    private MenuItem menuEdit;
    /**
     * Amount in hundredths of the currency unit, e.g. 1234 for 12.34; -1 until the user has
     * entered one, which is what each bill >= 0 check tests.
     */
    private int bill;
    /**
     * Upper-case network country code, used as the default region when parsing numbers written
     * without a country prefix.
     */
    private String countryIso;
    /**
     * Also the backing list of the PhoneNumberAdapter, so adds through the adapter and direct
     * removals change the same list that setResult sends.
     */
    private ArrayList<PhoneNumber> phoneNumbers;
    /**
     * Set by setResult and saved, so a recreated fragment can set the activity result again.
     */
    private boolean isChanged;

    /**
     * Starts with no bill, so onCreateView opens the bill dialog.
     */
    FnfFragment(String currencySymbol) {
        this(currencySymbol, -1, (ArrayList<PhoneNumber>) null);
    }

    FnfFragment(String currencySymbol, int bill, PhoneNumber... phoneNumbers) {
        this(currencySymbol, bill, new ArrayList<PhoneNumber>(Arrays.asList(phoneNumbers)));
    }

    /**
     * A negative bill stores only the currency symbol and drops phoneNumbers, so the fragment
     * starts in the not-yet-entered state.
     */
    FnfFragment(String currencySymbol, int bill, ArrayList<PhoneNumber> phoneNumbers) {
        Bundle args = new Bundle();
        args.putString(KEY_CURRENCY_SYMBOL, currencySymbol);

        if (bill >= 0) {
            args.putInt(KEY_BILL, bill);
            args.putSerializable(KEY_NUMBERS, phoneNumbers);
        }

        setArguments(args);
    }

    /**
     * Used by the framework to recreate the fragment; state then comes from the arguments or the
     * saved bundle.
     */
    public FnfFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Saved state wins over arguments; it holds the bill keys only if bill was >= 0 when
        // saved, otherwise getInt yields -1.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();

        bill = arguments.getInt(KEY_BILL, -1);
        phoneNumbers = (ArrayList<PhoneNumber>) arguments.getSerializable(KEY_NUMBERS);

        if (phoneNumbers == null) {
            phoneNumbers = new ArrayList<PhoneNumber>();
        }

        // A result set on the activity before recreation belongs to the old activity instance, so
        // it is set again when a change had been made.
        if ((savedInstanceState != null) && (bill >= 0) && savedInstanceState.getBoolean(KEY_IS_CHANGED)) {
            setResult();
        }

        // getNetworkCountryIso gives a lower-case code such as "us", while libphonenumber region
        // codes are upper case.
        countryIso = ((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkCountryIso().toUpperCase(Locale.US);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tariff_fnf, container, false);

        ((TextView)view.findViewById(R.id.prefix)).setText(getArguments().getString(KEY_CURRENCY_SYMBOL));

        billTextView = (TextView)view.findViewById(R.id.bill);

        if (bill >= 0) {
            // Shows hundredths as whole.fraction: 1234 becomes "12.34" and 5 becomes "0.05".
            billTextView.setText(String.format(Locale.US, "%d.%02d", bill / 100, bill % 100));
        } else {
            billTextView.setText("0.0");

            // Only on first creation; after recreation the child fragment manager restores the
            // open dialog itself.
            if (savedInstanceState == null) {
                // Uses the non-cancelable variant: it has no Cancel button and finishes the
                // activity if dismissed, so the screen cannot be used without a bill.
                BillInputFragment.show(getChildFragmentManager(), 0, getArguments().getString(KEY_CURRENCY_SYMBOL), false);
            }
        }

        view.findViewById(R.id.billContainer).setOnClickListener(this);

        setListAdapter(new PhoneNumberAdapter(inflater.getContext(), phoneNumbers));

        // A contact lookup from before recreation is reattached; its data is delivered again to
        // onLoadFinished, which refills an open number picker.
        if (savedInstanceState != null) {
            final LoaderManager loaderManager = getLoaderManager();

            if (loaderManager.getLoader(LOAD_NUMBERS) != null) {
                loaderManager.initLoader(LOAD_NUMBERS, null, this);
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so the fragment does not keep the destroyed view alive.
        billTextView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Skipped before a bill is entered, so a restored fragment still sees bill -1 and no
        // numbers.
        if (bill >= 0) {
            outState.putInt(KEY_BILL, bill);
            outState.putSerializable(KEY_NUMBERS, phoneNumbers);
            outState.putBoolean(KEY_IS_CHANGED, isChanged);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CHOOSE_CONTACT:

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The picked contact URI reaches the loader through its args;
                        // restartLoader replaces any earlier lookup.
                        Bundle arguments = new Bundle(1);
                        arguments.putParcelable(KEY_LOOKUP_URI, data.getData());

                        getLoaderManager().restartLoader(LOAD_NUMBERS, arguments, this);
                        break;
                }

                break;

            case REQUEST_GET_NUMBER:

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        ((ArrayAdapter)getListAdapter()).add((PhoneNumber)data.getSerializableExtra(KEY_NUMBER));

                        setResult();

                        menuEdit.setVisible(true);

                        // fall through to release the number loader
                    case Activity.RESULT_CANCELED:
                        // Destroyed after either outcome, so a recreated fragment does not
                        // reattach the loader in onCreateView and add the same number again.
                        getLoaderManager().destroyLoader(LOAD_NUMBERS);
                        break;
                }

                break;

            case REQUEST_SPECIFY_BILL:
                // bill < 0 only for the first, non-cancelable dialog, whose only button reports
                // RESULT_OK; the contact picker opens right away and the amount itself is read
                // below.
                if (bill < 0) {
                    bill = 0;

                    startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), REQUEST_CHOOSE_CONTACT);
                }

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        bill = data.getIntExtra(KEY_BILL, 0);
                        billTextView.setText(String.format(Locale.US, "%d.%02d", bill / 100, bill % 100));

                        // With no numbers yet, as on the first pass, the activity result is not
                        // set.
                        if (!phoneNumbers.isEmpty()) {
                            setResult();
                        }

                        break;
                }

                break;
        }
    }

    /**
     * Marks the state changed and puts the current bill and list on the activity as RESULT_OK.
     */
    private void setResult() {
        isChanged = true;

        Intent intent = new Intent();

        intent.putExtra(KEY_BILL, bill);
        intent.putExtra(KEY_NUMBERS, phoneNumbers);

        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_fnf, menu);

        // Kept so additions and removals can show or hide the edit item.
        menuEdit = menu.findItem(R.id.menu_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.menu_edit:
                // Kept so onListItemClick can finish the mode once the list is empty.
                editActionMode = ((AppCompatActivity)getActivity())
                        .startSupportActionMode(this);

                processed = true;
                break;

            case R.id.menu_new:
                startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI),
                        REQUEST_CHOOSE_CONTACT);

                processed = true;
                break;
        }

        return processed;
    }

    /**
     * Null until edit mode is first started from the menu.
     */
    private ActionMode editActionMode;

    @Override
    public boolean onCreateActionMode(ActionMode actionMode,
            Menu menu) {
        // Switches rows to edit mode; invalidateViews rebinds the visible rows so the delete
        // buttons appear, since setEditable does not notify.
        actionMode.setTitle(R.string.tariff_fnf_edit_title);

        ((PhoneNumberAdapter)getListAdapter()).setEditable(true);

        getListView().invalidateViews();

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Nothing in the mode menu changes, so no update is reported.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // The mode defines no actions; numbers are removed by clicking their rows.
        return false;
    }

    /**
     * Leaves edit mode, hiding the delete buttons and disabling row clicks again.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        ((PhoneNumberAdapter)getListAdapter()).setEditable(false);

        getListView().invalidateViews();

    }

    /**
     * Reached only in edit mode, since PhoneNumberAdapter.isEnabled is false otherwise; a click
     * anywhere on a row removes that number.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        phoneNumbers.remove(position);

        ((ArrayAdapter)getListAdapter()).notifyDataSetChanged();

        setResult();

        // An empty list leaves nothing to edit, so the edit item is hidden and the mode ended; the
        // next added number shows the item again.
        if (phoneNumbers.isEmpty()) {
            menuEdit.setVisible(false);
            editActionMode.finish();
        }
    }

    /**
     * Tapping the bill opens a cancelable bill dialog seeded with the current amount.
     */
    @Override
    public void onClick(View v) {
        BillInputFragment.show(getChildFragmentManager(), bill, getArguments().getString(KEY_CURRENCY_SYMBOL));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Loader<Cursor> loader;

        switch (id) {
            case LOAD_NUMBERS:
                // The last path segment of the picked contact URI is taken as the contact id to
                // select all of its phone rows.
                loader = new CursorLoader(getActivity(), Phone.CONTENT_URI, NUMBER_PROJECTION,
                        CONTACT_SELECTION, new String[]{((Uri) args.getParcelable(KEY_LOOKUP_URI))
                        .getLastPathSegment()}, null);
                break;

            default:
                loader = null;
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // De-duplicates by E.164 form in insertion order, so one number stored in two formats is
        // offered once; rows that fail to parse are skipped.
        final Set<PhoneNumber> phoneNumbers = new LinkedHashSet<PhoneNumber>(data.getCount());
        final int numberIndex = data.getColumnIndexOrThrow(Phone.NUMBER);

        while (data.moveToNext()) {
            final PhoneNumber number;

            try {
                number = new PhoneNumber(data.getString(numberIndex), countryIso);
            } catch (NumberParseException exception) {
                continue;
            }

            phoneNumbers.add(number);
        }

        // Rewinds the cursor so a redelivery of the same cursor, as after reattaching in
        // onCreateView, is read from the start.
        data.moveToPosition(-1);

        switch (phoneNumbers.size()) {
            // No usable number is handled like a canceled picker, which only releases the loader.
            case 0:
                onActivityResult(REQUEST_GET_NUMBER, Activity.RESULT_CANCELED, null);
                break;

            // A single number is added without asking.
            case 1:
                Intent intent = new Intent();

                intent.putExtra(KEY_NUMBER, phoneNumbers.iterator().next());

                onActivityResult(REQUEST_GET_NUMBER, Activity.RESULT_OK, intent);
                break;

            default:
                final android.support.v4.app.FragmentManager fragmentManager;
                final NumberPickerFragment numberPickerFragment;

                fragmentManager = getChildFragmentManager();
                numberPickerFragment = NumberPickerFragment.get(fragmentManager);

                final ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>(phoneNumbers);

                // A picker restored after recreation starts empty, so the existing one is refilled
                // instead of a second one being opened.
                if (numberPickerFragment == null) {
                    NumberPickerFragment.show(fragmentManager, numbers);
                } else {
                    numberPickerFragment.updateNumbers(numbers);
                }
                break;
        }
    }

    /**
     * Nothing keeps the cursor after onLoadFinished, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Asks for the bill in whole.fraction form and reports it in hundredths to the parent
     * FnfFragment through onActivityResult with REQUEST_SPECIFY_BILL.
     */
    public static class BillInputFragment extends DialogFragment {

        private static final String TAG = "billInput";
        private static final String KEY_IS_CANCELABLE = "isCancelable";
        /**
         * Highest whole-unit amount, shown in the range text and used as the clamp; 10000 units is
         * 1000000 hundredths.
         */
        private static final int MAX_VALUE = 10000;

        /**
         * Cancelable variant, which gets a Cancel button.
         */
        static BillInputFragment show(FragmentManager fragmentManager, int bill, String currencySymbol) {
            BillInputFragment fragment;

            (fragment = new BillInputFragment(bill, currencySymbol)).show(fragmentManager, TAG);

            return fragment;
        }

        static BillInputFragment show(FragmentManager fragmentManager, int bill, String currencySymbol, boolean isCancelable) {
            BillInputFragment fragment;

            (fragment = new BillInputFragment(bill, currencySymbol, isCancelable)).show(fragmentManager, TAG);

            return fragment;
        }

        public BillInputFragment() {
            super();
        }

        private BillInputFragment(int bill, String currencySymbol) {
            this(bill, currencySymbol, true);
        }

        private BillInputFragment(int bill, String currencySymbol, boolean isCancelable) {
            Bundle args = new Bundle();

            args.putInt(FnfFragment.KEY_BILL, bill);
            args.putString(FnfFragment.KEY_CURRENCY_SYMBOL, currencySymbol);
            args.putBoolean(KEY_IS_CANCELABLE, isCancelable);

            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            final EditText text;
            Activity activity = getActivity();
            View view = LayoutInflater.from(activity).inflate(R.layout.tariff_value_input_dialog, null);

            (text = (EditText)view.findViewById(R.id.value)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // Fields are filled only on first creation, so a recreated dialog keeps the text its
            // views restore.
            if (savedInstanceState == null) {
                ((TextView)view.findViewById(R.id.range)).setText(getActivity().getString(R.string.tarrif_range, 0, MAX_VALUE));

                ((TextView)view.findViewById(R.id.preFix)).setText(arguments.getString(FnfFragment.KEY_CURRENCY_SYMBOL));

                final int bill = arguments.getInt(FnfFragment.KEY_BILL);

                // Same hundredths format as the fragment, e.g. 250 shows as "2.50".
                text.setText(String.format(Locale.US, "%d.%02d", bill / 100, bill % 100));
            }

            // Puts the cursor at the end so typing continues the amount.
            text.setSelection(text.getText().length());

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.label_package_plan_fnf_bill)
                    .setView(view)
                    .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int parsedBill, integer;
                            final Intent intent = new Intent();
                            final String value = text.getText().toString();
                            final int index = value.indexOf('.');

                            // a leading '.' means an empty whole part, taken as 0
                            if (value.length() != 0 && index != 0) {
                                // The whole part is clamped to MAX_VALUE + 1 as a BigInteger
                                // before intValue, so a long digit string cannot overflow;
                                // anything above MAX_VALUE is caught below.
                                parsedBill = new BigInteger(index < 0 ? value : value.substring(0, index))
                                        .min(BigInteger.valueOf(MAX_VALUE + 1)).intValue();
                            } else {
                                parsedBill = 0;
                            }

                            // Too large: the amount becomes MAX_VALUE * 100 and any fraction is
                            // ignored, e.g. "20000.5" gives 1000000.
                            if (parsedBill > MAX_VALUE) {
                                integer = MAX_VALUE * 100;
                            } else {
                                integer = parsedBill * 100;

                                // Takes up to two fraction digits and pads them with a zero:
                                // "12.5" gives 1200 + 50 = 1250, "12.345" gives 1234, and "12."
                                // adds nothing.
                                if (index >= 0) {
                                    final int length = value.length();

                                    if (length > index + 1) {
                                        integer += Integer.parseInt((value.substring(index + 1, Math.min(length, index + 3)) + "0").substring(0, 2));
                                    }
                                }
                            }

                            intent.putExtra(FnfFragment.KEY_BILL, integer);

                            // The dialog is shown through the child fragment manager, so the
                            // parent fragment is FnfFragment.
                            getParentFragment().onActivityResult(FnfFragment.REQUEST_SPECIFY_BILL, Activity.RESULT_OK, intent);
                        }
                    });

            // Only the cancelable variant gets Cancel; the first bill dialog can only be
            // confirmed.
            if (arguments.getBoolean(KEY_IS_CANCELABLE)) {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getParentFragment().onActivityResult(FnfFragment.REQUEST_SPECIFY_BILL, Activity.RESULT_CANCELED, null);
                    }
                });
            }

            return builder.create();
        }

        /**
         * Back or an outside touch on the first bill dialog finishes the activity, because no bill
         * was ever entered; a cancelable dialog just closes without a result.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (!getArguments().getBoolean(KEY_IS_CANCELABLE)) {
                getActivity().finish();
            }
        }
    }

    /**
     * Lets the user choose one of a contact's numbers and reports it to FnfFragment with
     * REQUEST_GET_NUMBER; canceling reports RESULT_CANCELED so the loader is released.
     */
    public static class NumberPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {

        private static final String TAG = "numberPicker";

        /**
         * Not saved; a recreated picker starts empty and is refilled through updateNumbers.
         */
        private List<PhoneNumber> phoneNumbers;

        private static NumberPickerFragment show(FragmentManager fragmentManager, List<PhoneNumber> phoneNumbers) {
            final NumberPickerFragment fragment = new NumberPickerFragment(phoneNumbers);

            fragment.show(fragmentManager, TAG);

            return fragment;
        }

        /**
         * Finds a picker already in the child fragment manager, such as one restored after
         * recreation.
         */
        static NumberPickerFragment get(FragmentManager fragmentManager) {
            return (NumberPickerFragment)fragmentManager.findFragmentByTag(TAG);
        }

        public NumberPickerFragment() {
            this(new ArrayList<PhoneNumber>());
        }

        private NumberPickerFragment(List<PhoneNumber> phoneNumbers) {
            super();

            this.phoneNumbers = phoneNumbers;
        }

        /**
         * Commits allowing state loss because it is called from onLoadFinished, which can run
         * after the fragment state has been saved.
         */
        @Override
        public void show(android.support.v4.app.FragmentManager manager, String tag) {
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        }

        @Override
        public int show(FragmentTransaction transaction, String tag) {
            return transaction.add(this, tag).commitAllowingStateLoss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            int resId;
            final TypedArray a;

            a = context.obtainStyledAttributes(null, Styleable.AlertDialog,
                    android.R.attr.alertDialogStyle, 0);

            // Reads a layout id at index 1 of Styleable.AlertDialog from the dialog style,
            // defaulting to the platform select_dialog_item.
            resId = a.getResourceId(1, android.R.layout.select_dialog_item);

            a.recycle();

            try {
                // getValue throws if the id does not resolve, and the platform layout is then
                // used.
                context.getResources().getValue(resId, new TypedValue(), true);
            } catch (Resources.NotFoundException exception) {
                resId = android.R.layout.select_dialog_item;
            }

            return new AlertDialog.Builder(context)
                    .setTitle(R.string.tariff_fnf_number_picker_title)
                    .setAdapter(new ArrayAdapter<PhoneNumber>(context, resId, phoneNumbers), this)
                    .create();
        }

        /**
         * which is the row position, and it matches phoneNumbers because the adapter shows the
         * same entries.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();

            intent.putExtra(FnfFragment.KEY_NUMBER, phoneNumbers.get(which));

            getParentFragment().onActivityResult(FnfFragment.REQUEST_GET_NUMBER, Activity.RESULT_OK, intent);

            dismiss();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancel releases the number loader through the RESULT_CANCELED path.
            getParentFragment().onActivityResult(FnfFragment.REQUEST_GET_NUMBER, Activity.RESULT_CANCELED, null);
        }

        /**
         * Replaces the list and, if the dialog exists, refills its adapter with one change
         * notification rather than one per add.
         */
        public void updateNumbers(List<PhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;

            AlertDialog dialog = (AlertDialog)getDialog();

            if (dialog != null) {
                final ArrayAdapter phoneNumberAdapter;

                phoneNumberAdapter = (ArrayAdapter)dialog.getListView().getAdapter();
                phoneNumberAdapter.setNotifyOnChange(false);
                phoneNumberAdapter.clear();

                for (PhoneNumber phoneNumber : phoneNumbers) {
                    phoneNumberAdapter.add(phoneNumber);
                }

                phoneNumberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A parsed libphonenumber number that can go into Bundle and Intent extras; equality and hash
     * use its E.164 form, and toString gives the national form that the picker rows display.
     */
    public static class PhoneNumber extends Phonenumber.PhoneNumber implements Serializable {

        private static final PhoneNumberUtil phoneNumberUtil;
        private static final long serialVersionUID = -7956372415789552559L;

        public final String normalizedNumber;
        public final String formattedNumber;

        static {
            phoneNumberUtil = PhoneNumberUtil.getInstance();
        }

        public PhoneNumber(String number, String countryIso) throws NumberParseException {
            // Parses into this object with countryIso as the default region; a failure throws
            // NumberParseException, which makes onLoadFinished skip the row.
            phoneNumberUtil.parse(number, countryIso, this);

            formattedNumber = phoneNumberUtil.format(this, PhoneNumberFormat.NATIONAL);
            normalizedNumber = phoneNumberUtil.format(this, PhoneNumberFormat.E164);
        }

        @Override
        public String toString() {
            return formattedNumber;
        }

        @Override
        public int hashCode() {
            return normalizedNumber.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            // Plain libphonenumber numbers compare equal when their E.164 form matches.
            if (!(object instanceof Phonenumber.PhoneNumber)) {
                return false;
            }

            return normalizedNumber.equals(((object instanceof PhoneNumber) ?
                    ((PhoneNumber)object).normalizedNumber :
                    phoneNumberUtil.format((Phonenumber.PhoneNumber)object, PhoneNumberFormat.E164)));
        }
    }

    /**
     * Rows are clickable only while isEditable is true, which limits onListItemClick to edit mode.
     */
    static class PhoneNumberAdapter extends ArrayAdapter<PhoneNumber> {

        private boolean isEditable;

        public PhoneNumberAdapter(Context context, List<PhoneNumber> phoneNumbers) {
            super(context, R.layout.tariff_fnf_row, R.id.text, phoneNumbers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // Reused rows carry their ViewHolder as tag, set in the ViewHolder constructor.
            if (convertView != null) {
                viewHolder = (ViewHolder)convertView.getTag();
            } else {
                convertView = (LayoutInflater.from(getContext())).inflate(R.layout.tariff_fnf_row, parent, false);

                viewHolder = new ViewHolder(convertView);
            }

            viewHolder.textView.setText(getItem(position).formattedNumber);
            viewHolder.deleteButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return isEditable;
        }

        /**
         * Does not refresh the rows; callers follow it with invalidateViews.
         */
        public void setEditable(boolean isEditable) {
            this.isEditable = isEditable;
        }

        static class ViewHolder {

            final TextView textView;
            final View deleteButton;

            public ViewHolder(View view) {
                textView = (TextView)view.findViewById(R.id.text);
                deleteButton = view.findViewById(R.id.delete);

                view.setTag(this);
            }
        }
    }
}
