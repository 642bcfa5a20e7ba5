/*
 * Shows the product site in a web view when the device has a connection. Otherwise it hides the
 * web view and the progress bar and shows an error message instead. Either way, the screen view is
 * logged.
 */
package com.torviren.quavero;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.util.NetworkUtils;

/**
 * A class which represents the about section of the app.
 */
public class AboutActivity extends BaseActivity {

	WebView webView;
	TextView errorMessage;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		webView = (WebView) findViewById(R.id.about_view);
		errorMessage = (TextView) findViewById(R.id.error_message);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		if (NetworkUtils.isConnected(getApplicationContext())) {
			webView.setWebViewClient(new AboutWebViewClient(this));
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl("http://product-site.example/");
		} else {
			webView.setVisibility(View.GONE);
			hideProgressBar();
			errorMessage.setVisibility(View.VISIBLE);
		}

		// Track screen view
		AnalyticsTracker.logEvent(this, getString(R.string.screen_about));
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}
}
