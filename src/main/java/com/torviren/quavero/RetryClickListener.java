/*
 * Runs on the splash retry button. It hides the button, shows the progress panel in the splash
 * root view and asks the Splash activity to load the database again; this is the reverse of
 * SplashFragment.showRetry.
 */
package com.torviren.quavero;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final SplashFragment fragment;
    final View rootView;

    RetryClickListener(SplashFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    public void onClick(View view) {
        view.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.progressPanel).setVisibility(View.VISIBLE);

        ((Splash) fragment.getActivity()).startDatabaseLoading();
    }
}
