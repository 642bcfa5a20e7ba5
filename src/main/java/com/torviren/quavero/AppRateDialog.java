/*
 * Builds the rate prompt as an AlertDialog around an inflated custom layout. Its later, no and
 * rate buttons all share one AppRateClickListener, which saves the choice and dismisses this
 * fragment.
 */
package com.torviren.quavero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

public class AppRateDialog extends DialogFragment {
    private View.OnClickListener clickListener = new AppRateClickListener(this);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_rate, null);
        view.findViewById(R.id.later).setOnClickListener(clickListener);
        view.findViewById(R.id.no).setOnClickListener(clickListener);
        view.findViewById(R.id.rate).setOnClickListener(clickListener);

        // Below Honeycomb the inflated view is painted opaque white; newer versions keep the
        // layout's own background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            view.setBackgroundColor(0xFFFFFFFF);
        }

        return new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.label_rate_app_title)).setView(view)
                .create();
    }
}
