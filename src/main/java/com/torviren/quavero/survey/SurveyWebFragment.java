/*
 * Hosts the survey page in a WebView. It inflates the layout and sets the action bar title once
 * the activity exists. It then enables JavaScript, loads the form's address and gives a
 * SurveyWebViewClient the progress bar to hide when loading ends.
 */
package com.torviren.quavero.survey;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.torviren.quavero.R;

/**
 * Handles the survey web fragment which embeds google forms survey for feedback
 * of users
 */

public class SurveyWebFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_web_survey, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.quick_survey);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Both views come from fragment_web_survey; the progress bar stays visible until the client
    // reports that the page finished or failed.
    WebView webView = (WebView) view.findViewById(R.id.wv_survey);
    final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

    // this will enable the javascipt settings
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl("https://docs.google.com/a/company.example/forms/d/FORM_ID_PLACEHOLDER/viewform?c=0&w=1&fbzx=FBZX_PLACEHOLDER");
    // The client is attached after loadUrl is called; it holds this fragment and the progress bar
    // for the page's callbacks.
    webView.setWebViewClient(new SurveyWebViewClient(this, progressBar));
  }

}
