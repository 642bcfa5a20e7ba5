/*
 * Hosts the fragment named by the "class_key" extra and finishes whenever its back stack becomes
 * empty. The back key pops one entry. The home button pops everything up to and including the
 * entry named GRAPH_MAIN_TRANSACTION, so each path closes the activity once nothing is left.
 */
package com.torviren.quavero;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class GraphActivity extends BaseActivity {
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Extras must be present. Only a missing "class_key" leads to finishing.
        if (!getIntent().getExtras().containsKey("class_key")) {
            finish();
            return;
        }
        setContentView(R.layout.activity_content);
        if (bundle == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getExtras().getString("class_key"), getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame, fragment);
            if (getIntent().getExtras().getBoolean("add_to_back_stack_key", false)) {
                transaction.addToBackStack(getIntent().getExtras().getString("add_to_back_stack_name_key"));
            }
            transaction.commit();
        }
    }

    /**
     * Pops or finishes first. The check then finishes the activity if that pop emptied the back
     * stack.
     */
    public void onBackPressed() {
        super.onBackPressed();
        finishIfBackStackEmpty();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                popMainTransaction();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Pops every entry above the named one and that entry too. If no entry has that name, nothing
     * is popped and the check runs on the unchanged stack.
     */
    private void popMainTransaction() {
        getSupportFragmentManager().popBackStackImmediate("GRAPH_MAIN_TRANSACTION", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        finishIfBackStackEmpty();
    }

    private void finishIfBackStackEmpty() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }
}
