/*
 * Hosts a SearchOffersFragment in the frame container, lets it decide whether back presses go
 * through, and routes some activity results to it. On first creation the fragment is added; after
 * recreation the instance the fragment manager restored is looked up instead, so no second copy is
 * added.
 */
package com.torviren.quavero.tariff.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.tariff.subscription.OfferApprovalDialog;

public class SearchOffersActivity extends BaseActivity {

    public static final int TAG_POSITION = 1;
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_offers);

        if (savedInstanceState == null) {
            mFragment = new SearchOffersFragment();

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, mFragment)
                    .commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        }
    }

    @Override
    public void onBackPressed() {
        // A fragment without the listener never blocks back navigation.
        if (mFragment instanceof SearchOffersActivity.OnBackPressListener) {
            if (((OnBackPressListener) mFragment).onBackPress()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3 notifies OfferApprovalDialog whatever the result code. Requests 4 and 5 are
        // forwarded only on RESULT_OK, to the fragment currently in the frame, with null in place
        // of the result intent.
        switch (requestCode) {
            case 3:
                OfferApprovalDialog.appLaunched(this);
                break;
            case 4:
            case 5:
                if (resultCode == RESULT_OK) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentById(R.id.frame);
                    fragment.onActivityResult(requestCode, resultCode, null);
                }
                break;
        }
    }


    public interface OnBackPressListener {

        /**
         * @return <code>true</code> to let the activity handle the back press, <code>false</code> to consume it.
         */
        boolean onBackPress();

    }
}
