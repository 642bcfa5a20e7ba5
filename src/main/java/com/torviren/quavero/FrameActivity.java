/*
 * Shows any fragment class whose name is given in the "class_key" extra, with the extras as its
 * arguments. Optional extras pick a theme, a layout variant and whether the transaction goes on
 * the back stack. Without "class_key" the activity finishes at once.
 */
package com.torviren.quavero;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class FrameActivity extends BaseActivity {
    protected void onCreate(Bundle bundle) {
        Bundle extras = getIntent().getExtras();
        // Extras are read before super.onCreate because a theme has to be set before that call.
        if (extras == null || !extras.containsKey("class_key")) {
            super.onCreate(bundle);
            finish();
            return;
        }
        // -1 means no theme extra was given, so the manifest theme stays.
        int themeResId = extras.getInt("theme", -1);
        if (themeResId != -1) {
            setTheme(themeResId);
        }
        super.onCreate(bundle);
        // "HSHLayout" true selects the auto-hide content layout; false or missing selects the
        // plain one.
        setContentView(extras.getBoolean("HSHLayout") ? R.layout.activity_content_auto_hide : R.layout.activity_content);
        String className = extras.getString("class_key");
        // Fragment creation is skipped on recreation because the restored fragment manager already
        // holds it.
        if (bundle == null) {
            Fragment fragment = Fragment.instantiate(this, className, extras);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame, fragment);
            // When the entry is on the back stack, the back key first pops this fragment, leaving
            // the frame empty, before a second press finishes the activity.
            if (extras.getBoolean("add_to_back_stack_key", false)) {
                transaction.addToBackStack(extras.getString("add_to_back_stack_name_key"));
            }
            transaction.commit();
        }
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(1);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
