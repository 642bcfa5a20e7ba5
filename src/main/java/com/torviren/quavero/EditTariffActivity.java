/*
 * Hosts an EditTariffFragment in R.id.frame, passing it the intent extras as arguments. The back
 * key and the toolbar home button both let the fragment react before the normal back handling
 * runs.
 */
package com.torviren.quavero;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.torviren.quavero.tariff.EditTariffFragment;

public class EditTariffActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        FragmentTransaction transaction;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            transaction = getSupportFragmentManager().beginTransaction();
            EditTariffFragment editTariffFragment = new EditTariffFragment();
            editTariffFragment.setArguments(getIntent().getExtras());
            transaction.replace(R.id.frame, editTariffFragment);
            transaction.commit();
        }
    }

    /**
     * Notifies the fragment first, then lets the default back handling pop or finish.
     */
    public void onBackPressed() {
        dispatchBackToFragment();
        super.onBackPressed();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The home/up button follows the same path as the back key, so the fragment hears
            // about it too.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Does nothing when no EditTariffFragment is in the frame. A different fragment type in
     * R.id.frame would make the cast fail.
     */
    private void dispatchBackToFragment() {
        EditTariffFragment editTariffFragment = (EditTariffFragment) getSupportFragmentManager().findFragmentById(R.id.frame);
        if (editTariffFragment != null) {
            editTariffFragment.onBackPressed();
        }
    }
}
