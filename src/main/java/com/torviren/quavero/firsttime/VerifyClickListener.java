/*
 * Done button handler for the phone number screen. It checks the country code and number fields
 * and, when both are set, starts the SMS wait and shows the verification screen for that code and
 * number.
 */
package com.torviren.quavero.firsttime;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.util.KeyboardUtils;

class VerifyClickListener implements View.OnClickListener {
    final PhoneNumberFragment fragment;

    VerifyClickListener(PhoneNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        View view = fragment.getView();
        TextView countryCode = (TextView) view.findViewById(R.id.countryCode);
        EditText phoneNumber = (EditText) view.findViewById(R.id.phoneNumber);
        String code = countryCode.getText().toString();
        String phone = phoneNumber.getText().toString();
        // The country code is checked first, so at most one field shows an error per click.
        if (TextUtils.isEmpty(code)) {
            countryCode.setError("choose a country");
        } else if (TextUtils.isEmpty(phone)) {
            phoneNumber.setError("phone can't be empty");
        } else {
            if (!TextUtils.isEmpty(phone)) {
                int countryCodeNumber = Integer.parseInt(code);
                // The receiver and 60-second timer start before the verification screen requests
                // the SMS, so a fast reply is caught.
                fragment.activity.startWaiting();
                fragment.activity.showFragment(VerificationFragment.newInstance(countryCodeNumber, phone));
            }
        }
        // The keyboard is hidden on every path, including validation errors.
        KeyboardUtils.hideKeyboard(phoneNumber);
    }
}
