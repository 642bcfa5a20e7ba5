/*
 * Shows and removes a single progress dialog held in the activity's support fragment manager under
 * the tag "dialog". show replaces any fragment with that tag and passes the title and message
 * through the arguments. onCreateDialog reads them to build a cancelable ProgressDialog. Both
 * static entry points do nothing when the activity is null.
 */
package com.torviren.quavero;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

public class ProgressDialogFragment extends DialogFragment {

    public static void show(FragmentActivity activity, String title, String message) {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The removal is queued on ft and committed together with the new dialog by show, so
            // the old and new dialogs are swapped in one transaction.
            removeExistingDialog(ft, fm);

            DialogFragment dialogFragment = new ProgressDialogFragment();

            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);

            dialogFragment.setArguments(bundle);

            // show commits ft with a normal commit, so this must be called before the activity
            // saves its state.
            dialogFragment.show(ft, "dialog");
        }
    }

    private static void removeExistingDialog(FragmentTransaction ft, FragmentManager fm) {
        // The lookup goes by tag alone, so any fragment under "dialog" is removed, whoever added
        // it.
        Fragment prev = fm.findFragmentByTag("dialog");

        if (prev != null) {
            ft.remove(prev);
        }
    }

    public static void dismiss(FragmentActivity activity) {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            removeExistingDialog(ft, fm);
            // commitAllowingStateLoss lets dismissal run even after the activity has saved its
            // state. The cost is that the removal may not be kept if that state is restored.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * A public no-argument constructor is needed so the framework can recreate the fragment.
     */
    public ProgressDialogFragment() {
        setCancelable(true);
    }

    /**
     * Creates a progress dialog with the optional title and message from the arguments
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        ProgressDialog dialog = new ProgressDialog(getActivity());
        String title = bundle.getString("title");
        String message = bundle.getString("message");

        // An empty or null title or message is left unset, so the dialog simply shows without it.
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }

        return dialog;
    }
}
