/*
 * Builds the share prompt as an AlertDialog around the fragment_app_share layout. Its later, no
 * and share buttons all route to one AppShareClickListener, which saves the choice and dismisses
 * this fragment; AppSharePrompt creates and shows it.
 */
package com.torviren.quavero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

public class AppShareDialog extends DialogFragment {
    private View.OnClickListener clickListener = new AppShareClickListener(this);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_share, null);
        view.findViewById(R.id.later).setOnClickListener(clickListener);
        view.findViewById(R.id.no).setOnClickListener(clickListener);
        view.findViewById(R.id.share).setOnClickListener(clickListener);

        // Below Honeycomb the inflated view is painted opaque white; newer versions keep the
        // layout's own background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            view.setBackgroundColor(0xFFFFFFFF);
        }

        return new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.label_share_app_title)).setView(view)
                .create();
    }
}
