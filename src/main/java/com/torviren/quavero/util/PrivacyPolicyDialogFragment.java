package com.torviren.quavero.util;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;

/**
 * The privacy policy text with an OK button; shown as a dialog on the welcome screen, or as a page
 * of its own from the settings.
 */
public class PrivacyPolicyDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        view.findViewById(R.id.ok).setOnClickListener(new PrivacyPolicyClickListener(this, view));
        return view;
    }
}
