/*
 * Handles taps on trigger notifications. It dismisses the notification named by the id extra. When
 * the DO extra is "share", it opens the share chooser for the parceled Shareable.
 */
package com.torviren.quavero.triggers;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torviren.quavero.R;
import com.torviren.quavero.share.SharingUtils.Shareable;

public class TriggerHelperActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        String todo = bundle.getString("DO");
        int id = bundle.getInt("id");

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(manager != null) {
            // Needed because tapping an action button does not auto-cancel the notification.
            manager.cancel(id);
        }

        if(todo.equals("share")) {
            Shareable s = bundle.getParcelable("shareable");
            // Image shares need a prepared URI, which ShareTask builds in the background before
            // showing the chooser and finishing.
            if (s.hasImage()) {
                new ShareTask(this).execute(s);
            } else {
                Intent shareIntent = s.buildShareIntent(this);
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
                finish();
            }
        }
    }
}
