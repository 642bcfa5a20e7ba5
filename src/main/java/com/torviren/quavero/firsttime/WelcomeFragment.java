/*
 * Welcome screen shown on first run. Once the activity exists it may show the privacy policy
 * dialog and posts a one-second delayed task. The next button stores a generated user id and then
 * calls navigateToSummary, which opens the summary screen and finishes this activity if an id is
 * stored.
 */
package com.torviren.quavero.firsttime;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;
import com.torviren.quavero.SettingsActivity;
import com.torviren.quavero.SummaryActivity;
import com.torviren.quavero.util.PrivacyPolicyHelper;

public class WelcomeFragment extends Fragment {
    /**
     * The Handler is created on the main thread, so the delayed task runs there.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.first_welcome, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.next).setOnClickListener(new WelcomeNextClickListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is shown only when the helper reports true for this activity.
        if (PrivacyPolicyHelper.isPrivacyPolicyShown(getActivity())) {
            PrivacyPolicyHelper.showPrivacyPolicyDialog(getActivity());
        }
        handler.postDelayed(new WelcomeDelayRunnable(this), 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    final void navigateToSummary() {
        // Nothing happens while no user id is stored.
        if (!TextUtils.isEmpty(SettingsActivity.getUserId(getActivity()))) {
            // The pending delayed task is cancelled before leaving, so it does not run against a
            // finished screen.
            handler.removeCallbacksAndMessages(null);
            startActivity(new Intent(getActivity(), SummaryActivity.class));
            getActivity().finish();
        }
    }

    final void ensureView() {
        if (getView() == null) {
            return;
        }
    }
}
