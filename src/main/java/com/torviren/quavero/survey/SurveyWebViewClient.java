/*
 * Hides the survey page's progress bar once loading ends, whether the page finished or the load
 * reported an error, so the spinner does not stay up after a failure.
 */
package com.torviren.quavero.survey;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

class SurveyWebViewClient extends WebViewClient {
  final SurveyWebFragment fragment;
  final ProgressBar progressBar;

  SurveyWebViewClient(SurveyWebFragment fragment, ProgressBar progressBar) {
    this.fragment = fragment;
    this.progressBar = progressBar;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);
    progressBar.setVisibility(View.GONE);
  }
}
