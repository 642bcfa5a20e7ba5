/*
 * Hosts the bill details screen: it sets a layout with a frame and, only on a fresh start, places
 * a BillDetailsFragment there, so that after recreation the restored fragment is not duplicated.
 */
package com.torviren.quavero.tariff.ui;

import android.os.Bundle;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.R;

public class BillDetailsActivity extends BaseActivity {
    /**
     * Intent extra keys that BillDetailsFragment.onCreate reads from this activity's intent.
     */
    public static final String KEY_BILLING_PERIOD_INDEX = "billing_peroid_index";
    public static final String KEY_PLAN_NAME = "planName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        if (savedInstanceState == null) {
            BillDetailsFragment billDetailsFragment = new BillDetailsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, billDetailsFragment).commit();
        }
    }
}
