/*
 * Relays page-load events from a WebView to its AboutActivity. When a page finishes, the
 * activity's progress bar is hidden. On a load error the WebView is hidden and the activity's
 * error message is shown in its place.
 */
package com.torviren.quavero;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AboutWebViewClient extends WebViewClient {
	final AboutActivity activity;

	AboutWebViewClient(AboutActivity activity) {
	    this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
	    activity.hideProgressBar();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
		String description, String failingUrl) {
	    super.onReceivedError(view, errorCode, description, failingUrl);
	    activity.webView.setVisibility(View.GONE);
	    activity.errorMessage.setVisibility(View.VISIBLE);
	}
}
