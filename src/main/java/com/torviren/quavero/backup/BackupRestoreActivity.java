/*
 * Hosts BackupRestoreFragment in R.id.frame and passes every activity result to whatever fragment
 * occupies that frame. This is how the Play services resolution started by the fragment reaches
 * its onActivityResult.
 */
package com.torviren.quavero.backup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.R;

public class BackupRestoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        // Only on a fresh start: after recreation the fragment manager restores the retained
        // fragment, so adding another would give two.
        if (savedInstanceState == null) {
            Fragment fragment = new BackupRestoreFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

}
