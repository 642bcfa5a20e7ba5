/*
 * Forwards a chosen option's index and value to the fragment, which opens plan details with them.
 */
package com.torviren.quavero.summary;

class ValueCallbackListener implements OnOptionSelectedListener {
    final SummaryFragment fragment;

    ValueCallbackListener(SummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOptionSelected(int index, String value) {
        fragment.openPlanDetails(value, index);
    }
}
