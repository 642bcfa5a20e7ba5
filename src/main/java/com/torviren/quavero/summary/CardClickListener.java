/*
 * Opens TabbedActivity on the tab that matches the clicked summary card, passing the index as the
 * "tab_tag" extra.
 */
package com.torviren.quavero.summary;

import android.content.Intent;
import android.view.View;

import com.torviren.quavero.R;
import com.torviren.quavero.TabbedActivity;

class CardClickListener implements View.OnClickListener {
    final SummaryFragment fragment;

    CardClickListener(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The data card maps to 2 and the SMS card to 1. Any other view id falls through to this
        // default of 0.
        int page = 0;

        switch (v.getId()) {
            case R.id.card_data:
                page = 2;
                break;
            case R.id.card_sms:

                page = 1;
                break;
        }

        Intent intent = new Intent(fragment.getActivity(), TabbedActivity.class);
        intent.putExtra("tab_tag", page);
        fragment.startActivity(intent);
    }
}
