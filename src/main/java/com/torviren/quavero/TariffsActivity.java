package com.torviren.quavero;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torviren.quavero.tariff.TariffsFragment;

/**
 * Hosts the list of the user's own tariffs in the shared frame layout.
 */
public class TariffsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_frame);
	if (savedInstanceState == null) {
	    getSupportFragmentManager().beginTransaction().replace(R.id.frame, new TariffsFragment()).commit();
	}
    }
}
