/*
 * Listener that pushes a prepared set of bars and labels into the controller's chart when the
 * animation it is attached to starts.
 */
package com.torviren.quavero.animation;

import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.Animator;
import com.torviren.quavero.widget.DoubleBarChart.Bar;

import java.util.List;

class BarUpdateListener extends AnimatorListenerAdapter {

	final DoubleBarChartAnimationController controller;
	final List<Bar> bars;
	final int fromPosition;
	final List<String> labels;
	final int fromLabelPosition;
	final int labelToRemove;

	BarUpdateListener(DoubleBarChartAnimationController controller,
			final List<Bar> bars, final int fromPosition,
			final List<String> labels, final int fromLabelPosition,
			final int labelToRemove) {
		this.controller = controller;
		this.bars = bars;
		this.fromPosition = fromPosition;
		this.labels = labels;
		this.fromLabelPosition = fromLabelPosition;
		this.labelToRemove = labelToRemove;
	}

	@Override
	public void onAnimationStart(Animator animator) {
		super.onAnimationStart(animator);
		// The data is applied at the start of the grow animation, right after the shrink to zero.
		// The bars are therefore swapped while the chart is at zero size, and the growth reveals
		// the new data.
		controller.chart.setBars(bars, fromPosition, labels, fromLabelPosition,
				labelToRemove);
	}
}
