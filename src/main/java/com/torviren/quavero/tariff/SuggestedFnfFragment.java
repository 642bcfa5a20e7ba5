/*
 * Shows the suggested numbers as plain text rows, one per number.
 */
package com.torviren.quavero.tariff;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the friends-and-family numbers that a plan's bill suggests, as handed in the arguments.
 */
public class SuggestedFnfFragment extends ListFragment {
    public static final String KEY_SUGGESTED_NUMBERS = "com.torviren.quavero.KEY_SUGGESTED_NUMBERS";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments must be set, because getArguments() is dereferenced without a check. A missing
        // key gives an empty list instead of a crash.
        ArrayList<String> numbers = getArguments().getStringArrayList(KEY_SUGGESTED_NUMBERS);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                numbers != null ? numbers : new ArrayList<String>()));
    }
}
