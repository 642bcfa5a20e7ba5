package com.torviren.quavero.tariff;

import android.os.Bundle;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.R;

import java.util.ArrayList;

/**
 * Hosts the friends-and-family editor. It takes the currency symbol, the bill in hundredths and
 * the numbers from the intent; the fragment returns the edited bill and numbers as the result.
 */
public class FnfActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        if (savedInstanceState == null) {
            FnfFragment fragment = new FnfFragment(getIntent().getStringExtra(FnfFragment.KEY_CURRENCY_SYMBOL),
                    getIntent().getIntExtra(FnfFragment.KEY_BILL, -1),
                    (ArrayList<FnfFragment.PhoneNumber>) getIntent().getSerializableExtra(FnfFragment.KEY_NUMBERS));
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
        }
    }
}
