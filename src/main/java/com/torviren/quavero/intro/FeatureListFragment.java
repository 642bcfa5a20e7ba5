/*
 * Shows the getting-started feature list. On creation it logs a screen event, and once the
 * activity exists it sets the action bar title. After the layout is inflated, it fills a vertical
 * RecyclerView with five FeatureInfo rows through FeatureDetailAdapter. Each row carries only a
 * title from string resources and an empty description.
 */
package com.torviren.quavero.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the feature tour
 */

public class FeatureListFragment extends Fragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_features_list));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_feature_list, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.getting_started_with_quavero);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Order matters: FeatureTourFragment's switch maps positions 0 to 4 to GIF files in this same
    // order (search, subscribe, subscribed, billing period, filter). Adding or reordering entries
    // means updating that switch too.
    List<FeatureInfo> features = new ArrayList<>();
    features.add(new FeatureInfo(getString(R.string.search_offers), ""));
    features.add(new FeatureInfo(getString(R.string.subscribe_to_offers), ""));
    features.add(new FeatureInfo(getString(R.string.show_subscribed_offers), ""));
    features.add(new FeatureInfo(getString(R.string.change_billing_period), ""));
    features.add(new FeatureInfo(getString(R.string.filter_suggested_packages), ""));

    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
    // The activity is also handed to each view holder, which casts it to AppCompatActivity.
    FeatureDetailAdapter adapter = new FeatureDetailAdapter(getActivity(), features);
    recyclerView.setAdapter(adapter);
    // Fixed size lets the RecyclerView skip relaying out itself when items change; the list is not
    // changed after this method.
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
  }
}
