/*
 * Hosts an OfferDetailFragment in R.id.frame and hands it the intent's "_data_" bundle as its
 * arguments. On a result for request code 3 it calls OfferApprovalDialog.appLaunched.
 */
package com.torviren.quavero.tariff.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.R;
import com.torviren.quavero.tariff.subscription.OfferApprovalDialog;

public class OfferDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers_detail);

        // On recreation the fragment manager restores the fragment itself, so adding a new one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra("_data_");
            Fragment fragment = new OfferDetailFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Request code 3 calls appLaunched whatever the result code is; every other code is
            // ignored.
            case 3:
                OfferApprovalDialog.appLaunched(this);
                break;
            default:
                break;
        }
    }
}
