/*
 * Dropdown row click handler that reads the row's position and prefix tags, as set by
 * RangeSpinnerAdapter, and passes them to the adapter's listener; it does nothing when no listener
 * is set.
 */
package com.torviren.quavero.summary;

import android.view.View;

import com.torviren.quavero.R;

class SpinnerItemClickListener implements View.OnClickListener{

    final RangeSpinnerAdapter adapter;

    SpinnerItemClickListener(RangeSpinnerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if(adapter.listener!=null){
            int option = (Integer)v.getTag(R.id.postFix);
            String prefix = (String)v.getTag(R.id.prefix);
            adapter.listener.onOptionSelected(option,prefix);
        }
    }

}
