/*
 * Lets the user pick carriers from a checkable list inside an alert dialog and reports the choice
 * back to its target fragment through onActivityResult. getFilterFragment turns a sorted carrier
 * set into an argument array plus an optional checked-state array, onCreate reads the checked
 * states, and onCreateDialog builds the list from both. Unchecking a row runs a check that
 * re-checks it when nothing would be left selected. The Done button sends the selected names with
 * RESULT_OK, and a cancel sends RESULT_CANCELED. A target fragment must be set before the dialog
 * is shown, since both result paths call getTargetFragment.
 */
package com.torviren.quavero.tariff.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedSet;

/**
 * Custom {@link android.support.v4.app.DialogFragment} class to display list of carriers with checkable text view.
 *
 */
public class DialogFilterFragment extends DialogFragment {

    public static final String KEY_SELECTED_CARRIERS_LIST = "selectedCarriersList";
    private static final String KEY_CARRIERS_LIST = "carriersList";

    /**
     * Null when getFilterFragment got an empty selection, since no checked array is stored then.
     */
    private boolean[] mCheckedItems;

    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, int which) {
            handleOnDialogButtonClick((AlertDialog) dialog, which);
        }
    };
    private DialogInterface.OnMultiChoiceClickListener mOnMultiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, int which, boolean isChecked) {
            // Only unchecking can leave the list empty, so checks are not inspected.
            if (!isChecked) {
                handleOnMultiChoiceClick((AlertDialog) dialog, which);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCheckedItems = getArguments().getBooleanArray(KEY_SELECTED_CARRIERS_LIST);
        AnalyticsTracker.logEvent(getActivity(), getString(R.string.dialog_filter));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setTitle(
                R.string.label_package_plans_comparison_filters).setMultiChoiceItems(getArguments().getStringArray(KEY_CARRIERS_LIST),
                mCheckedItems, mOnMultiChoiceClickListener).setPositiveButton(R.string.done, mOnClickListener);
        Dialog dialog = dialogBuilder.create();
        // Touches outside no longer dismiss the dialog, so it closes through Done or a cancel such
        // as the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling reports RESULT_CANCELED with no data, so the target can tell it apart from a
        // confirmed choice.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    /**
     * Handles an un-checked multi-choice item: if no item is left checked,
     * the item is checked again so that at least one carrier stays selected.
     *
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    final void handleOnMultiChoiceClick(final AlertDialog dialog, int which) {
        boolean isAllUnchecked = true;
        ListView listView = dialog.getListView();

        // getCheckedItemCount exists only from Honeycomb on, so older versions scan the sparse
        // array for any true value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
            int numberOfCheckedItems = checkedPositions.size();
            for (int i = 0; i < numberOfCheckedItems; i++) {
                if (checkedPositions.valueAt(i)) {
                    isAllUnchecked = false;
                    break;
                }
            }
        } else {
            if (listView.getCheckedItemCount() > 0) {
                isAllUnchecked = false;
            }
        }

        if (isAllUnchecked) {
            // Re-checks the row the user just cleared, so at least one carrier always stays
            // selected.
            listView.setItemChecked(which, true);
            AdapterView.OnItemClickListener onItemClickListener = listView.getOnItemClickListener();
            if (onItemClickListener != null) {
                // The list's own click listener, if set, is told about the row as though it had
                // been tapped.
                onItemClickListener.onItemClick(listView, getChildAt(which, listView), which, listView.getItemIdAtPosition(which));
            }
        }
    }

    private View getChildAt(int position, ListView listView) {
        // Turns an adapter position into an index among visible children, e.g. position 7 with
        // first visible 5 gives child 2; rows off screen give null.
        int itemIdPosition = position - listView.getFirstVisiblePosition();
        return listView.getChildAt(itemIdPosition);
    }

    /**
     * Handles the positive dialog button click
     *
     */
    final void handleOnDialogButtonClick(AlertDialog dialog, int which) {
        // Only the positive button is handled; other buttons send no result.
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                String[] carriers = getArguments().getStringArray(KEY_CARRIERS_LIST);
                if (carriers != null) {
                    ArrayList<String> selectedCarriers = new ArrayList<String>();
                    SparseBooleanArray selectedSparseArray = dialog.getListView().getCheckedItemPositions();
                    int numberOfCheckedItems = selectedSparseArray.size();
                    for (int i = 0; i < numberOfCheckedItems; i++) {
                        // Positions that were checked and then cleared stay in the array as false,
                        // so only true entries count; keyAt is the index into carriers, e.g.
                        // {0:true, 2:false, 3:true} over [A, B, C, D] gives [A, D].
                        if (selectedSparseArray.valueAt(i)) {
                            selectedCarriers.add(carriers[selectedSparseArray.keyAt(i)]);
                        }
                    }
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra(KEY_SELECTED_CARRIERS_LIST, selectedCarriers);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
        }
    }

    /**
     * Creates a new instance of {@link DialogFilterFragment}
     *
     */
    public static DialogFilterFragment getFilterFragment(SortedSet<String> carriersList, Set<String> selectedCarriersList) {
        DialogFilterFragment dialogFragment = new DialogFilterFragment();
        Bundle bundle = new Bundle();
        // The set's sorted order fixes each carrier's position, so the checked array below lines
        // up index by index.
        String[] carriers = carriersList.toArray(new String[carriersList.size()]);
        bundle.putStringArray(KEY_CARRIERS_LIST, carriers);
        dialogFragment.setArguments(bundle);

        // With no prior selection no checked array is stored, and the dialog gets null checked
        // states.
        if (!selectedCarriersList.isEmpty()) {
            boolean[] checkedItems = new boolean[carriersList.size()];
            for (int i = 0; i < carriers.length; i++) {
                checkedItems[i] = selectedCarriersList.contains(carriers[i]);
            }
            bundle.putBooleanArray(DialogFilterFragment.KEY_SELECTED_CARRIERS_LIST, checkedItems);
        }
        return dialogFragment;
    }
}
