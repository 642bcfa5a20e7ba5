package com.torviren.quavero;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Only sets the shared frame layout; no fragment is added here.
 */
public class TariffsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_frame);
    }
}
