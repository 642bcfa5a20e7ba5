/*
 * Saves the edited range through DataRange as millisecond instants, start first and then end, and
 * finishes the hosting activity.
 */
package com.torviren.quavero;

import android.view.View;

class OkClickListener implements android.view.View.OnClickListener {
    final CustomDateRangeFragment fragment;

    OkClickListener(CustomDateRangeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        DataRange.setCustomStartDate(fragment.getActivity(), fragment.fromCalendar.getTimeInMillis());
        DataRange.setCustomEndDate(fragment.getActivity(), fragment.toCalendar.getTimeInMillis());
        fragment.getActivity().finish();
    }
}
