package com.torviren.quavero;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torviren.quavero.firsttime.WelcomeFragment;

/**
 * First screen of a fresh install: hosts WelcomeFragment, whose Next leads to the dashboard.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new WelcomeFragment()).commit();
        }
    }
}
