/*
 * Wraps a horizontal ProgressDialog that starts indeterminate and turns into a whole-percent bar
 * once a maximum is set. Tasks look it up by its fixed tag through findByTag and then push the
 * maximum, progress, message and indeterminate state. Before the dialog exists, setMax and
 * setProgress store their values in pendingMax and pendingProgress, which onCreateDialog and
 * onStart apply later. Cancelling the dialog closes the hosting activity.
 */
package com.torviren.quavero.backup;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.text.NumberFormat;

/**
 * Shows the progress of copying the database file to or from the drive.
 */
public class ProgressDialogFragment extends DialogFragment {
    /**
     * Shows the progress fraction with no decimals, so 0.256 appears as 26%.
     */
    private static final NumberFormat PERCENT_FORMAT;
    static {
        PERCENT_FORMAT = NumberFormat.getPercentInstance();
        PERCENT_FORMAT.setMaximumFractionDigits(0);
    }

    private static final String TAG_PROGRESS = "progress";
    private static final String TAG_LOADING_MSG = "loading_msg";

    /**
     * -1 means nothing is pending; values are stored here only while getDialog() returns null.
     */
    private int pendingProgress = -1;
    private int pendingMax = -1;

    public static ProgressDialogFragment newInstance(int loadingMsgResId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(TAG_LOADING_MSG, loadingMsgResId);
        fragment.setArguments(arguments);
        return fragment;
    }

    static ProgressDialogFragment findByTag(FragmentManager manager) {
        // Returns null when the manager is null or when no fragment carries the tag.
        return manager != null
                ? (ProgressDialogFragment) manager.findFragmentByTag(
                TAG_PROGRESS)
                : null;
    }

    void showDialog(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, TAG_PROGRESS);
        // Allowing state loss lets the dialog be added even after the activity has saved its
        // state, though the add may then be lost.
        ft.commitAllowingStateLoss();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments come from newInstance; a fragment built any other way has none and fails
        // here.
        int loadingMsgResId = args.getInt(TAG_LOADING_MSG);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A maximum requested before creation makes the bar start determinate; any pending
        // progress is applied in onStart.
        if (pendingMax >= 0) {
            dialog.setMax(pendingMax);

            if (pendingProgress >= 0) {

            }
        } else {
            // With no maximum, the number and percent labels are hidden so no figures show beside
            // the indeterminate bar.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog.setProgressNumberFormat(null);
                dialog.setProgressPercentFormat(null);
            }

            dialog.setIndeterminate(true);
        }

        dialog.setMessage(getText(loadingMsgResId));
        return dialog;
    }

    public void setMessage(String msg) {
        // Valid only once the dialog exists, because unlike setMax there is no pending fallback.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        dialog.setMessage(msg);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pendingProgress >= 0) {
            ProgressDialog dialog = (ProgressDialog) getDialog();
            // The pending value is applied only while the bar still reads 0, so a later direct
            // update is not replaced by the stored one.
            if (dialog != null && dialog.getProgress() == 0) {
                dialog.setProgress(pendingProgress);

            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setMax(int max) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog == null) {
            pendingMax = max;
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Restores the percent label that onCreateDialog hid before the bar leaves
                // indeterminate mode.
                dialog.setProgressPercentFormat(PERCENT_FORMAT);
            }
            dialog.setIndeterminate(false);
            dialog.setMax(max);
        }
    }

    public boolean isIndeterminate() {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        // Reports false while no dialog exists.
        return dialog != null ? dialog.isIndeterminate() : false;
    }

    public void setIndeterminate(boolean indeterminate){
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setIndeterminate(indeterminate);
        }
    }

    public void setProgressFormats(String numberFormat, NumberFormat percentageFormat) {
        // Requires an existing dialog; passing null for both hides the labels, as RestoreTask
        // does.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog.setProgressNumberFormat(numberFormat);
            dialog.setProgressPercentFormat(percentageFormat);
        }
    }

    public void setProgress(int progres) {

        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog == null) {
            pendingProgress = progres;
        } else {
            dialog.setProgress(progres);
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling ends the whole activity, not only the dialog.
        getActivity().finish();
    }
}
