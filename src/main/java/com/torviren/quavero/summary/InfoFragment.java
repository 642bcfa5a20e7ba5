/*
 * Info screen that logs a screen event when it is created and inflates the info layout.
 */
package com.torviren.quavero.summary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;

public class InfoFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.logEvent(this.getActivity(),this.getString(R.string.screen_info));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the view is not attached here and the layout params of the XML root are
        // not resolved; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_info,null);
    }
}
