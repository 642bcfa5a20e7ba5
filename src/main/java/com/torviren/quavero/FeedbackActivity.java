/*
 * Puts a FeedbackFragment, with the intent extras as its arguments, into the content frame on
 * first creation. On recreation the fragment manager restores it instead of adding another.
 */
package com.torviren.quavero;

import android.os.Bundle;

import com.torviren.quavero.feedback.FeedbackFragment;

public class FeedbackActivity extends BaseActivity {
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_content);
        if (bundle == null) {
            FeedbackFragment feedbackFragment = new FeedbackFragment();
            feedbackFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, feedbackFragment).commit();
        }
    }
}
