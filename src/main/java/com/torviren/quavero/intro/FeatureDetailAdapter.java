/*
 * Backs the feature list's RecyclerView. It inflates one row per FeatureInfo and fills the row's
 * name and description text from the list entry at that position. Each row gets a
 * FeatureViewHolder that keeps a reference back to this adapter, so a tap can look up the same
 * list.
 */
package com.torviren.quavero.intro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torviren.quavero.R;

import java.util.List;

public class FeatureDetailAdapter extends RecyclerView.Adapter<FeatureViewHolder> {
  final private Context context;
  /**
   * Package-visible so FeatureViewHolder can read the tapped entry. The list is kept as passed in,
   * so its size and order are what the rows show.
   */
  List<FeatureInfo> features;

  public FeatureDetailAdapter(Context context, List<FeatureInfo> features) {
    this.features = features;
    this.context = context;
  }

  @Override
  public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.row_feature_detail, parent, false);
    // The context must be an AppCompatActivity, because the holder casts it.
    return new FeatureViewHolder(this, context, view);
  }

  @Override
  public void onBindViewHolder(FeatureViewHolder holder, int position) {
    FeatureInfo featureInfo = features.get(position);

    holder.nameView.setText(featureInfo.title);
    holder.descriptionView.setText(featureInfo.description);
  }

  @Override
  public int getItemCount() {
    return features.size();
  }
}
