/*
 * Holds one feature row's two text views. A tap on the row's item view opens that feature's detail
 * frame, using the adapter's list and the holder's current position.
 */
package com.torviren.quavero.intro;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.R;
import com.torviren.quavero.util.IntentLauncher;

/**
 * Handles the feature tour
 */

public class FeatureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  private final Activity activity;
  final FeatureDetailAdapter adapter;
  public TextView nameView;
  public TextView descriptionView;

  /**
   * Throws ClassCastException at creation if the context is not an AppCompatActivity.
   */
  public FeatureViewHolder(FeatureDetailAdapter adapter, Context context, View itemView) {
    super(itemView);
    this.adapter = adapter;
    this.activity = (AppCompatActivity) context;
    this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
    this.descriptionView = (TextView) itemView.findViewById(R.id.tv_description);
    // Only the child with id item listens for taps, not the whole itemView.
    itemView.findViewById(R.id.item).setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // getAdapterPosition reflects moves and removals since binding, so the entry read is the one
    // currently at this row.
    FeatureInfo featureInfo = adapter.features.get(getAdapterPosition());
    IntentLauncher.openFeatureInfoFrame(activity, getAdapterPosition(), featureInfo);
  }
}
