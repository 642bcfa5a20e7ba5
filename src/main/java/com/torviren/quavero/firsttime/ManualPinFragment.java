/*
 * Screen for typing the verification PIN by hand once the SMS wait has run out. It receives the
 * verification arguments bundle and shows the number from it in the help line. It wires two
 * buttons: one passes the typed PIN to submitPin, which replaces this screen with a verification
 * screen; the other goes back to phone number entry.
 */
package com.torviren.quavero.firsttime;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torviren.quavero.R;

public class ManualPinFragment extends Fragment {
    UserVerificationActivity activity;

    public static ManualPinFragment newInstance(Bundle args) {
        ManualPinFragment fragment = new ManualPinFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be UserVerificationActivity; any other host throws
        // ClassCastException here.
        this.activity = (UserVerificationActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manual_pin, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView txt = (TextView) view.findViewById(R.id.manualInsertHelp);
        if (txt != null) {
            String number = getArguments().getString("number");
            // The number comes from the verification bundle, so it is the local part the user
            // typed, without the country code.
            if (!TextUtils.isEmpty(number)) {
                txt.setText("Enter the code we sent at " + number);
            }
        }
        view.findViewById(R.id.manualDone).setOnClickListener(new PinSubmitClickListener(this, view));
        view.findViewById(R.id.reSendSms).setOnClickListener(new ResendSmsClickListener(this));
    }

    protected void submitPin(String pin) {
        Bundle args = getArguments();
        // Writing the PIN into the existing arguments keeps countryCode and number beside it.
        // VerificationFragment.onCreate then finds a non-empty "pin" and checks it directly
        // instead of asking for a new SMS.
        args.putString("pin", pin);
        activity.showFragment(VerificationFragment.newInstanceFromArgs(args));
    }
}
