/*
 * Shows the splash screen's loading progress and a retry button for the hosting Splash activity.
 * onViewCreated keeps the progress bar and text, swaps the bar's indeterminate drawable for a
 * four-section animated SmoothProgressDrawable and wires the retry button. If the activity already
 * reports a failed load, it shows retry at once. The activity then drives the screen through
 * showProgress and showRetry, and RetryClickListener switches back to the progress panel and
 * restarts loading.
 */
package com.torviren.quavero;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import com.torviren.quavero.widget.ProgressIndeterminateView;

public class SplashFragment extends Fragment {
    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Before onViewCreated both fields are null and the call does nothing. The first positive
     * value switches the bar from the animated mode to a determinate one. For example, 0 leaves
     * the bar animating with text "0 %", while 35 sets it to 35 with "35 %".
     */
    public void showProgress(int progress) {
        if (progressBar != null) {
            if (progress > 0 && progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
            }
            progressBar.setProgress(progress);
        }
        if (progressText != null) {
            progressText.setText(progress + " %");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash, container, false);
    }

    /**
     * Converts density-independent pixels to pixels for this screen; for example, 16 dp is 32 px
     * at a density of 2.0.
     */
    public float dipToPixels(int dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressText = (TextView) view.findViewById(R.id.progressText);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.progressBar = progressBar;
        final SmoothProgressDrawable drawable = new SmoothProgressDrawable.Builder(getActivity())
                .colors(new int[]{ProgressIndeterminateView.COLOR_OPAQUE, ProgressIndeterminateView.COLOR_MEDIUM,
                        ProgressIndeterminateView.COLOR_FAINT})
                .interpolator(new AccelerateInterpolator())
                .sectionsCount(4)
                .separatorLength((int) dipToPixels(16))
                .strokeWidth((float) (int) dipToPixels(3))
                .speed(1f)
                .reversed(false)
                .mirrorMode(false)
                .build();

        // Copies the old drawable's bounds so the replacement draws in the same area, then starts
        // its animation.
        drawable.setBounds(progressBar.getIndeterminateDrawable().getBounds());
        progressBar.setIndeterminateDrawable(drawable);
        drawable.start();

        view.findViewById(R.id.retryButton).setOnClickListener(new RetryClickListener(this, view));

        // Covers a failure reported before this view existed, when showRetry would have found no
        // view and done nothing.
        if (((Splash) getActivity()).isLoadFailed()) {
            showRetry();
        }
    }

    /**
     * Does nothing until the view exists; after that it shows the retry button and hides the
     * progress panel.
     */
    public void showRetry() {
        View rootView = getView();
        if (rootView != null) {
            View retry = rootView.findViewById(R.id.retryButton);
            retry.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.progressPanel).setVisibility(View.INVISIBLE);
        }
    }
}
