package com.torviren.quavero.phone;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.widget.TopNetworksSummaryCircle;

public class ChartViewHolder {

  public final TopNetworksSummaryCircle summaryCircle;
  public final View firstView;
  public final View secondView;

  public final TextView firstLabel;
  public final TextView secondLabel;

  public final TextView firstValue;
  public final TextView secondValue;

  /**
   * The label arguments come second-label first, so callers must pass them in that order.
   */
  public ChartViewHolder(TopNetworksSummaryCircle summaryCircle, View firstView, View secondView,
      TextView secondLabel,
      TextView firstLabel, TextView firstValue, TextView secondValue) {
    this.summaryCircle = summaryCircle;
    this.firstView = firstView;
    this.secondView = secondView;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
    this.firstValue = firstValue;
    this.secondValue = secondValue;
  }

  /**
   * Resets the chart to its empty state: "0" in the center, no secondary text, blank values and
   * both progress arcs at zero. The context and cursor arguments are not read.
   */
  public void clear(Context context, Cursor incoming,
                    Cursor outgoing) {
    summaryCircle.setPrimaryCenterText(Integer.toString(0));
    summaryCircle.setSecondaryCenterText("");
    secondValue.setText("");
    firstValue.setText("");
    summaryCircle.setProgressPair(0.0F, 0.0F);
  }
}
