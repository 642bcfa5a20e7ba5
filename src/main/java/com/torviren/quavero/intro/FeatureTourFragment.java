/*
 * Shows one feature of the tour. It reads a position and a FeatureInfo from its arguments and
 * picks a GIF from the app's assets by that position. The GIF plays slowed down in a GifImageView,
 * and the feature's title is shown as the description text. It also logs a screen event and sets
 * the action bar title.
 */
package com.torviren.quavero.intro;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.analytics.AnalyticsTracker;
import com.torviren.quavero.util.Logger;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FeatureTourFragment extends Fragment {

  public static final String ID_KEY = FeatureTourFragment.class.getName() + ".ID_KEY";
  public static final String OBJECT_KEY = FeatureTourFragment.class.getName() + ".OBJECT_KEY";
  /**
   * Asset subfolder prefixed to every GIF name chosen in onViewCreated.
   */
  private final String gifFolder = "gifs/";
  private int featurePosition;
  private FeatureInfo feature;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      // A missing ID_KEY gives -1, but with no arguments at all the field keeps its default 0, so
      // the first GIF is chosen.
      featurePosition = bundle.getInt(ID_KEY, -1);
      feature = bundle.getParcelable(OBJECT_KEY);
    }

    AnalyticsTracker.logEvent(getActivity(), getString(R.string.screen_feature_tour));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.features_tour);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_feature_tour, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    TextView description = (TextView) view.findViewById(R.id.tv_description);
    GifImageView img = (GifImageView) view.findViewById(R.id.giv);
    String file = "";
    if (featurePosition > -1) {
      // Positions follow the entry order of FeatureListFragment's list; any position outside 0 to
      // 4 leaves file empty.
      switch (featurePosition) {
        case 0:
          file = gifFolder + "search.gif";
          break;
        case 1:
          file = gifFolder + "subscribe.gif";
          break;
        case 2:
          file = gifFolder + "subscribed.gif";
          break;
        case 3:
          file = gifFolder + "billPeriod.gif";
          break;
        case 4:
          file = gifFolder + "filter.gif";
          break;
      }
    }
    try {
      AssetManager assetManager = getActivity().getAssets();
      GifDrawable gifFromAssets = new GifDrawable(assetManager, file);
      // Plays the animation at 0.3 times its normal speed.
      gifFromAssets.setSpeed(0.3f);
      img.setImageDrawable(gifFromAssets);
    } catch (IOException e) {
      Logger.error("<<GIF ANIMATION Error>>", "Unable to load GIF file " + e.getMessage(), e);
    }

    if (feature != null) {
      description.setText(feature.title);
    }
  }
}
