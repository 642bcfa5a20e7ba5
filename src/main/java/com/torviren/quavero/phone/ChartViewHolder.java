/*
 * Holds the views of one donut-chart card: the chart, its legend and details views, and text views
 * for incoming and outgoing values. The constructor also makes the donut the view that is clicked
 * to open the network's contacts.
 */
package com.torviren.quavero.phone;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.torviren.quavero.widget.TopNetworksSummaryCircle;

public class ChartViewHolder {

  public final TopNetworksSummaryCircle donutChart;
  public final View legend;
  public final View details;

  public final TextView incomingLabel;
  public final TextView outgoingLabel;

  public final TextView outgoingText;
  public final TextView incomingText;
  /**
   * The view whose click opens the network's contacts: the donut itself.
   */
  public final View clickTarget;

  /**
   * The constructor takes outgoingLabel before incomingLabel, the reverse of the field order, so
   * callers must pass the labels in this order.
   */
  public ChartViewHolder(TopNetworksSummaryCircle donutChart, View legend, View details,
      TextView outgoingLabel,
      TextView incomingLabel, TextView outgoingText, TextView incomingText) {
    this.donutChart = donutChart;
    this.legend = legend;
    this.details = details;
    this.incomingLabel = incomingLabel;
    this.outgoingLabel = outgoingLabel;
    this.outgoingText = outgoingText;
    this.incomingText = incomingText;
    this.clickTarget = donutChart;
  }

  /**
   * Neither cursor is read here: the center text becomes "0", the secondary and both value texts
   * become empty, and both progress values become 0.
   */
  public void bind(Context context, Cursor incoming,
                    Cursor outgoing) {
    donutChart.setPrimaryCenterText(Integer.toString(0));
    donutChart.setSecondaryCenterText("");
    incomingText.setText("");
    outgoingText.setText("");
    donutChart.setProgressPair(0.0F, 0.0F);
  }
}
