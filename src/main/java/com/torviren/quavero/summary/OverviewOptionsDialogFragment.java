/*
 * Dialog for one numeric preference, free_sms or free_data, with a charge-only checkbox for SMS,
 * all stored in the default shared preferences. showDialog picks the fragment: the calls tag goes
 * to CallOptionsDialogFragment, and any other tag goes to this class with the tag in its
 * arguments. onCreate maps the tag to preference keys, string resources and a numeric input
 * holder, and onCreateDialog builds the view from them. Text edits and checkbox changes update the
 * value and chargeOnly fields, and saveSettings writes those fields.
 */
package com.torviren.quavero.summary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torviren.quavero.R;

public class OverviewOptionsDialogFragment extends DialogFragment implements TextWatcher,CompoundButton.OnCheckedChangeListener {

    private String prefKey;
    /**
     * Supplies the input type, the maximum, the display and stored conversions and the validation
     * for the chosen tag.
     */
    private NumericInput<? extends Number> valueHolder;
    private EditText input;
    private int titleRes;
    private int monthlyRes;
    /**
     * Latest validated input, replaced on every text change and written by saveSettings.
     */
    private Number value;
    private boolean chargeOnly;
    private String chargeOnlyKey;
    private TextView summaryView;
    private int chargeOnlyTitleRes;
    private int summaryOnRes;
    private int summaryOffRes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();

        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        // The tag selects everything the dialog shows: sms and calls use integer input with a
        // charge-only option, while data uses decimal input and sets no charge-only key.
        if(bundle!=null){
            String tag =bundle.getString("tag");

            if(tag.equals("sms")){
                titleRes = R.string.sms_settings_title;
                valueHolder = new IntegerInputFilter(shake);
                prefKey = "free_sms";
                chargeOnlyKey = "sent_sms_charge_only";
                chargeOnlyTitleRes = R.string.chargeOnlySentSmsTitle;
                summaryOnRes = R.string.chargeOnlySentSmsSummaryOn;
                summaryOffRes = R.string.chargeOnlySentSmsSummaryOff;
                monthlyRes  = R.string.monthlyFreeSms;
            } else if (tag.equals("calls")){
                titleRes = R.string.call_settings_title;
                valueHolder = new IntegerInputFilter(shake);
                prefKey = "free_minutes";
                chargeOnlyKey = "outgoing_calls_charge_only";
                chargeOnlyTitleRes = R.string.chargeOnlyOutgingCallsTitle;
                summaryOnRes = R.string.chargeOnlyOutgingCallsSummaryOn;
                summaryOffRes = R.string.chargeOnlyOutgingCallsSummaryOff;
                monthlyRes = R.string.monthlyFreeMinutes;
            } else if (tag.equals("data")){
                titleRes = R.string.data_settings_title;
                prefKey = "free_data";
                valueHolder = new DecimalInputFilter(shake);
                monthlyRes = R.string.monthlyFreeMbs;
            }
        }


    }

    /**
     * Removes any dialog already shown under the same fragment tag in the same transaction, so
     * only one options dialog is on screen.
     */
    static public void showDialog(FragmentActivity activity, String tag){
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("OverViewOptionsFragment");
        if(prev!=null){
            ft.remove(prev);
        }
        DialogFragment dialog;
        // The calls tag is handled by its own fragment class with no arguments; every other tag
        // goes through newInstance.
        if(tag.equals("calls")){
            dialog = new CallOptionsDialogFragment();
        } else {
            dialog = newInstance(tag);
        }

        dialog.show(ft, "OverViewOptionsFragment");
    }

    private static DialogFragment newInstance(String tag){
        OverviewOptionsDialogFragment frag = new OverviewOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedVals){

        // The stored setting is read as an int with a default of 0; the holder's toDisplay turns
        // it into text.
        int value = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(prefKey,0);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.overview_options_dialog, null);
        // Before HONEYCOMB, the view gets a white background when shown as a dialog.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && this.getShowsDialog()){
            view.setBackgroundColor(Color.WHITE);
        }
        ((TextView)view.findViewById(R.id.monthlyFreeTitle)).setText(monthlyRes);

        // Charge-only controls are built only for integer inputs; otherwise their layout is hidden
        // and chargeOnlyKey is never read.
        if(valueHolder.isIntegerInput()){
            boolean chargeOnly = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                    getBoolean(chargeOnlyKey,false);
            CheckBox check = (CheckBox) view.findViewById(R.id.check);
            summaryView = (TextView) view.findViewById(R.id.summary);
            // The listener is attached before setChecked, and onCheckedChanged is then called
            // directly, because setChecked notifies only when the state changes. With a stored
            // false on an unchecked box no callback fires, and the summary text and chargeOnly
            // would otherwise stay unset.
            check.setOnCheckedChangeListener(this);
            check.setChecked(chargeOnly);
            onCheckedChanged(check, chargeOnly);
            check.setText(chargeOnlyTitleRes);
        } else {
            view.findViewById(R.id.chargeOnlyLayout).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.maxmin)).setText("Min:" + 0 + " Max:" + valueHolder.getMaxValue());
        input = (EditText) view.findViewById(R.id.input);
        input.setInputType(valueHolder.getInputType());
        // The watcher is added before setText, so the initial text passes through validate and
        // fills value even if the user never edits.
        input.addTextChangedListener(this);
        input.setText(valueHolder.toDisplay(value));
        // Places the cursor after the loaded text.
        input.setSelection(input.getText().length());

        return new AlertDialog.Builder(getActivity())
                .setTitle(titleRes)
                .setView(view)
                .setPositiveButton(R.string.yes, new DialogConfirmListener(this,input))
                .setNegativeButton(
                        R.string.no,
                        new KeyboardDismissListener(this,input))
                .create();
    }
    /**
     * Writes the validated value through toStored under prefKey and, for integer inputs, also the
     * charge-only flag; commit saves synchronously.
     */
    protected void saveSettings() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt(prefKey, valueHolder.toStored(value));
        if(valueHolder.isIntegerInput()){
            editor.putBoolean(chargeOnlyKey,chargeOnly);
        }
        editor.commit();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // DO NOTHING
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // DO NOTHING
    }



    @Override
    public void afterTextChanged(Editable s) {
        // Each edit replaces value with whatever validate returns for the new text.
        value = valueHolder.validate(s,input);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The stored state follows the checkbox even when there is no summary view.
        chargeOnly = isChecked;

        // summaryView is set only for integer inputs, so the text swap is skipped otherwise.
        if(summaryView!=null){
            if(isChecked){
                summaryView.setText(summaryOnRes);
            } else {
                summaryView.setText(summaryOffRes);
            }
        }

    }

}
