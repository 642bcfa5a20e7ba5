/*
 * Phone number entry screen that starts the verification flow. The country button and the country
 * code field both open the country chooser, and the chosen country's calling code comes back
 * through onActivityResult. The done button hands the code and number to VerifyClickListener,
 * which starts waiting for the SMS and moves to the verification screen. When a failed
 * verification returns here, its bundle carries an alert message plus the earlier countryCode and
 * number, which are shown as an alert and prefilled once the activity exists.
 */
package com.torviren.quavero.firsttime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.torviren.quavero.CountryChooser;
import com.torviren.quavero.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class PhoneNumberFragment extends Fragment {
    UserVerificationActivity activity;
    /**
     * The country button and the country code field share this single listener.
     */
    private View.OnClickListener chooseCountryListener = new ChooseCountryClickListener(this);
    private View.OnClickListener doneListener = new VerifyClickListener(this);

    public static PhoneNumberFragment newInstance() {
        // An empty message is stored under "msg" but produces no alert, because onActivityCreated
        // skips empty messages.
        return newInstanceWithMessage("");
    }

    public static PhoneNumberFragment newInstanceWithMessage(String msg) {
        return newInstanceWithArgs(msg, new Bundle());
    }

    public static PhoneNumberFragment newInstanceWithArgs(String msg, Bundle args) {
        PhoneNumberFragment frag = new PhoneNumberFragment();
        // The message is added to the given bundle itself. Callers such as
        // VerificationFragment.showError pass the verification arguments, so countryCode and
        // number stay there for prefilling.
        args.putString("msg", msg);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (UserVerificationActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_number_input, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View choose = view.findViewById(R.id.chooseCountry);
        // Listeners are wired only when the layout has a chooseCountry view. Otherwise none of the
        // three buttons react.
        if (choose != null) {
            choose.setOnClickListener(chooseCountryListener);
            view.findViewById(R.id.countryCode).setOnClickListener(chooseCountryListener);
            view.findViewById(R.id.done).setOnClickListener(doneListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            if (args.containsKey("msg")) {
                String msg = args.getString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    // The message is shown as a Crouton alert over the host activity.
                    Crouton.makeText(getActivity(), msg, Style.ALERT).show();
                }
            }
            View view = getView();
            // getInt returns 0 for a missing key, so 0 means no code was passed and the field
            // keeps its layout text.
            int code = args.getInt("countryCode");
            if (code != 0) {
                ((TextView) view.findViewById(R.id.countryCode)).setText(Integer.toString(code));
            }
            String number = args.getString("number");
            if (!TextUtils.isEmpty(number)) {
                ((EditText) view.findViewById(R.id.phoneNumber)).setText(number);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 matches the one ChooseCountryClickListener uses to open the chooser. A
        // cancelled choice or missing data leaves the fields as they are.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK && data != null) {
            CountryChooser.CountryChooserFragment.Country country = data.getParcelableExtra("country");
            View view = getView();
            if (country != null && view != null) {
                ((TextView) view.findViewById(R.id.chooseCountry)).setText(country.isoCode);
                TextView countryCode = (TextView) view.findViewById(R.id.countryCode);
                // libphonenumber maps the region code to its calling code, for example "US" to 1
                // or "DE" to 49.
                countryCode.setText(Integer.toString(PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.isoCode)));
                // This clears the "choose a country" error that VerifyClickListener sets when the
                // code field is empty.
                countryCode.setError(null);
            }
        }
    }
}
