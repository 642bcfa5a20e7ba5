/*
 * Opens the graph selection screen from a tapped chart view. On click it measures the view's
 * bounds in screen coordinates and passes them, with the fragment's chart bar data, to
 * DoubleGraphSelectionActivity. It then suppresses the default activity transition, so the new
 * screen appears without the system animation.
 */
package com.torviren.quavero.sms;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.torviren.quavero.DoubleGraphSelectionActivity;

class GraphOpenListener implements View.OnClickListener {
    final SmsFragment fragment;

    GraphOpenListener(SmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        int[] location = new int[2];
        // getLocationOnScreen fills two ints, x then y, for the view's top-left corner; width and
        // height are added to these to get the right and bottom edges.
        view.getLocationOnScreen(location);

        Rect viewRect = new Rect();
        viewRect.left = (int)(location[0]+0.5f);
        viewRect.top = (int)(location[1]+0.5f);
        viewRect.right = (int)(location[0]+view.getWidth()+0.5f);
        viewRect.bottom = (int)(location[1]+view.getHeight()+0.5f);

        Intent intent = DoubleGraphSelectionActivity.createIntent(
                fragment.getActivity(),
                viewRect,fragment.chart.getBarsParcelableData(),
                1);
        fragment.startActivity(intent);
        fragment.getActivity().overridePendingTransition(0, 0);
    }
}
