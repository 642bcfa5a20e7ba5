/*
 * Shows a dialog for editing call billing options: monthly free minutes, a pulse value and whether
 * only outgoing calls are charged. onCreateDialog reads the current values from default shared
 * preferences and SettingsActivity and fills the inputs. It attaches text watchers to both inputs
 * and wires the checkbox to onCheckedChanged, which keeps chargeOnly and the summary line in step.
 * validateMinutes and validatePulse clamp typed text and shake the field when they change it.
 * savePreferences writes the freeMinutes, chargeOnly and pulse fields back, so those fields must
 * hold the edited values before it is called.
 */
package com.torviren.quavero.summary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.database.TariffsTable;

public class CallOptionsDialogFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Written by savePreferences through SettingsActivity. This class never assigns it, so it must
     * be set before saving.
     */
    protected int pulse;
    /**
     * Whole minutes, stored in hundredths by savePreferences. This class never assigns it.
     */
    int freeMinutes;
    private boolean chargeOnly;
    EditText minutesInput;
    EditText pulseInput;
    private int titleRes;
    private int chargeOnlyTitleRes;
    private int summaryOnRes;
    private int summaryOffRes;
    private int monthlyFreeRes;
    private TextView summaryText;
    Animation shakeAnimation;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once and played by both validators whenever they alter or reject the typed text.
        shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

        titleRes = R.string.call_settings_title;
        chargeOnlyTitleRes = R.string.chargeOnlyOutgingCallsTitle;
        summaryOnRes = R.string.chargeOnlyOutgingCallsSummaryOn;
        summaryOffRes = R.string.chargeOnlyOutgingCallsSummaryOff;
        monthlyFreeRes = R.string.monthlyFreeMinutes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.calls_overview_options_dialog, null);
        // Before Honeycomb, and only when shown as a dialog, the view gets the colour int -1,
        // which is opaque white in ARGB.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && getShowsDialog()) {
            view.setBackgroundColor(-1);
        }
        TextView monthlyFree = (TextView) view.findViewById(R.id.monthlyFreeTitle);
        monthlyFree.setText(monthlyFreeRes);

        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean charge = spref.getBoolean("outgoing_calls_charge_only", false);
        CheckBox chargeCheck = (CheckBox) view.findViewById(R.id.check);
        summaryText = (TextView) view.findViewById(R.id.summary);
        chargeCheck.setOnCheckedChangeListener(this);
        // setChecked only notifies the listener when the state changes. The direct call on the
        // next line makes sure chargeOnly and the summary are set even when the stored value
        // matches the checkbox's initial state.
        chargeCheck.setChecked(charge);
        onCheckedChanged(chargeCheck, charge);
        chargeCheck.setText(chargeOnlyTitleRes);

        TextView maxminitext = (TextView) view.findViewById(R.id.maxmin);
        // The upper bound shown here is the same getMaxMinutes value that validateMinutes
        // enforces.
        String maxmin = "Min:0 Max:" + getMaxMinutes();
        maxminitext.setText(maxmin);

        // free minutes amount
        int defValue = (int) TariffsTable.fromHundredths(spref.getInt("free_minutes", 0));
        EditText input = (EditText) view.findViewById(R.id.input);
        minutesInput = input;
        // The watcher is attached before setText, so the initial value also passes through it.
        input.addTextChangedListener(new ProgressTextWatcher(this));
        input.setText(defValue + "");
        // move cursor to end of text
        input.setSelection(input.getText().length());

        //pulse time
        int pulseValue = SettingsActivity.getCallPulse(activity);
        EditText pulseinput = (EditText) view.findViewById(R.id.pulse);
        pulseInput = pulseinput;
        // As with the minutes field, the watcher is attached before the stored pulse is set, so
        // the stored value is also fed through it.
        pulseinput.addTextChangedListener(new LimitTextWatcher(this));
        pulseinput.setText(pulseValue + "");
        return new AlertDialog.Builder(getActivity()).setTitle(titleRes).setView(view)
                .setPositiveButton(R.string.yes, new ConfirmKeyboardClickListener(this, input))
                .setNegativeButton(R.string.no, new HideKeyboardClickListener(this, input)).create();
    }

    /**
     * commit writes synchronously on the calling thread. The pulse is saved through
     * SettingsActivity rather than the editor.
     */
    protected void savePreferences() {
        Context context = getActivity();
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = spref.edit();
        editor.putInt("free_minutes", TariffsTable.toHundredths(freeMinutes));
        editor.putBoolean("outgoing_calls_charge_only", chargeOnly);
        editor.commit();

        SettingsActivity.setCallPulse(context, pulse);
    }

    /**
     * Empty text returns 0 without shaking. A value above the maximum loses only its last
     * character: typing "5001" leaves "500", which is returned with a shake. Non-numeric text, or
     * a number too large for int, makes parseInt throw. The text is then cleared and 0 is
     * returned.
     */
    public int validateMinutes(Editable inputText, View callingView) {
        int input = 0;
        boolean isWrong = false;
        int maxValue = getMaxMinutes();
        try {
            if (inputText.length() > 0) {
                input = Integer.parseInt(inputText.toString());
                if (input > maxValue) {
                    inputText.delete(inputText.length() - 1, inputText.length());
                    input = Integer.parseInt(inputText.toString());
                    isWrong = true;
                }
            }
        } catch (Exception ee) {
            try {
                ee.printStackTrace();
                inputText.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            input = 0;
            isWrong = true;
        }
        if (isWrong) {
            callingView.startAnimation(shakeAnimation);
        }
        return input;
    }

    /**
     * Keeps the pulse within 1 to 60. For example, "61" is cut to "6" and "0" is replaced by "1",
     * both with a shake. Empty text returns 0 with no shake. Unparseable text is cleared and
     * returns 0.
     */
    public int validatePulse(Editable inputText, View callingView) {
        int input = 0;
        boolean isWrong = false;
        int maxValue = 60;
        int minValue = 1;
        try {
            if (inputText.length() > 0) {
                input = Integer.parseInt(inputText.toString());
                if (input > maxValue) {
                    inputText.delete(inputText.length() - 1, inputText.length());
                    input = Integer.parseInt(inputText.toString());
                    isWrong = true;
                } else if (input < minValue) {
                    inputText.clear();
                    inputText.append('1');
                    input = Integer.parseInt(inputText.toString());
                    isWrong = true;
                }
            }
        } catch (Exception ee) {
            try {
                ee.printStackTrace();
                inputText.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            input = 0;
            isWrong = true;
        }
        if (isWrong) {
            callingView.startAnimation(shakeAnimation);

        }
        return input;
    }

    /**
     * Fixed limit of 5000 minutes, shared by the dialog's "Max" label and validateMinutes.
     */
    private int getMaxMinutes() {
        return 5000;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        chargeOnly = isChecked;
        if (summaryText != null) {
            if (isChecked) {
                summaryText.setText(summaryOnRes);
            } else {
                summaryText.setText(summaryOffRes);
            }
        }
    }
}
