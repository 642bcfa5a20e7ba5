/*
 * Replaces the bars of a DoubleBarChart either at once or with a shrink-and-grow animation on the
 * finalSizeImpacter property. When animated, the weight falls to 0 over 300 ms. The grow animator
 * then raises it to 1 over 1000 ms. AnimatorEndListener chains the two, and BarUpdateListener
 * swaps in the new data as the growth begins.
 */
package com.torviren.quavero.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.torviren.quavero.widget.DoubleBarChart;
import com.torviren.quavero.widget.DoubleBarChart.Bar;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

public class DoubleBarChartAnimationController {

	/**
	 * Package-private; BarUpdateListener reads it to apply the new bars.
	 */
	DoubleBarChart chart;

	public DoubleBarChartAnimationController(final DoubleBarChart chart) {
		this.chart = chart;
	}

	public void setFinalSizeImpacter(float value) {
		chart.setFinalSizeImpacterWeight(value);
	}

	public float getFinalSizeImpacter() {
		return chart.getFinalSizeImpacterWeight();
	}

	public void setBars(boolean animate, final List<Bar> bars,
			final int fromPosition, final List<String> labels,
			final int fromLabelPosition, final int labelToRemove) {
		if (!animate) {
			// The weight is reset to 1 first, so the chart shows at full size even if an earlier
			// animation left it smaller.
			setFinalSizeImpacter(1);
			chart.setBars(bars, fromPosition, labels, fromLabelPosition,
					labelToRemove);
		} else {
			// Only end values are given, so each animator starts from whatever
			// getFinalSizeImpacter returns when it starts.
			ObjectAnimator chasisShink = ObjectAnimator.ofFloat(this, "finalSizeImpacter", new float[] { 0f });
			chasisShink.setInterpolator(new AccelerateInterpolator());
			chasisShink.setDuration(300L);

			ObjectAnimator chasisGrow = ObjectAnimator.ofFloat(this, "finalSizeImpacter", new float[] { 1f });
			chasisGrow.setInterpolator(new DecelerateInterpolator());
			chasisGrow.setDuration(1000L);
			
			chasisGrow.addListener(new BarUpdateListener(this, bars, fromPosition, labels,
							fromLabelPosition, labelToRemove));

			// AnimatorEndListener starts chasisGrow when chasisShink ends or is cancelled.
			chasisShink.addListener(new AnimatorEndListener(this, chasisGrow));

			chasisShink.start();
		}
	}

}
