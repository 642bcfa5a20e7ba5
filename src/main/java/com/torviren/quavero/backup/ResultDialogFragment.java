/*
 * Shows a backup or restore result as an alert with a title, a message and an OK button whose
 * clicks go to ResultDialogClickListener. The resource ids travel in the arguments set by
 * newInstance. The fragment is added and looked up under the fixed tag resultDialog.
 */
package com.torviren.quavero.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torviren.quavero.R;

/**
 * Display backup/restore status to user.
 */
public class ResultDialogFragment extends DialogFragment {

    public static ResultDialogFragment newInstance(int titleResId, int messageResId) {
        ResultDialogFragment fragment = new ResultDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("title", titleResId);
        arguments.putInt("msg", messageResId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Reading the ids from the arguments lets a recreated fragment rebuild the same dialog.
        int titleResId = args.getInt("title");
        int messageResId = args.getInt("msg");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(getText(R.string.label_ok),
                        new ResultDialogClickListener(this))
                .create();
        // Tapping outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    static ResultDialogFragment findByTag(
            FragmentManager manager) {
        // Unlike ProgressDialogFragment.findByTag, this needs a non-null manager; it returns null
        // when no such dialog has been added.
        return (ResultDialogFragment) manager.findFragmentByTag("resultDialog");
    }

    final void showDialog(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();

        ft.add(this, "resultDialog");
        // Allowing state loss lets the result appear even after the activity has saved its state.
        ft.commitAllowingStateLoss();
    }
}
