/*
 * Drives a DayNightSummary widget either directly or through property animation. The getter and
 * setter pairs centerInt, boundaryTextAngle, boundaryAlpha and progresses are found by
 * ObjectAnimator by property name in setData, so renaming them breaks the animation. setData
 * touches the center number, the boundary angle and the alpha only when they differ from the
 * target. The progress pair is always set.
 */
package com.torviren.quavero.animation;

import android.view.animation.DecelerateInterpolator;

import com.torviren.quavero.widget.DayNightSummary;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class DayNightSummaryAnimationController {

	private final DayNightSummary summary;

	public DayNightSummaryAnimationController(final DayNightSummary summary) {
		this.summary = summary;
	}

	public void setBoundaryTextAngle(float val) {
		summary.setBoundaryTextAngle(val);
	}

	public float getBoundaryTextAngle() {
		return summary.getBoundaryTextAngle();
	}

	public void setCenterInt(int val) {
		summary.setPrimaryCenterText(Integer.toString(val));
	}

	/**
	 * Reading the shown text gives the animator its start value. Text that does not parse reads as
	 * 0, so a count animates up from 0.
	 */
	public int getCenterInt() {
		try {
			return Integer.parseInt(summary.getPrimaryCenterText());
		} catch (Exception e) {
			return 0;
		}
	}

	public void setSecondaryCenterText(String val) {
		summary.setSecondaryCenterText(val);
	}

	public void setProgress(float val) {
		summary.setProgress(val);
	}

	public float getProgress() {
		return summary.getProgress();
	}

	public float getProgress2() {
		return summary.getProgress2();
	}

	public void setBoundaryAlpha(int val) {
		summary.setBoundaryAlpha(val);
	}

	public int getBoundaryAlpha() {
		return summary.getBoundaryAlpha();
	}

	/**
	 * Both progress values are written in one call, so ProgressesEvaluator can animate them as a
	 * single property.
	 */
	public void setProgresses(ProgressPair val) {
		summary.setProgressPair(val.first, val.second);
	}

	public ProgressPair getProgresses() {
		return new ProgressPair(getProgress(), getProgress2());
	}

	public void setData(boolean animate, int newInt, float newProgress,
			float newBoundary) {
		if (!animate) {
			
				if (getCenterInt() != newInt) {
					setCenterInt(newInt);
				}
				if (getBoundaryTextAngle() != newBoundary) {
					setBoundaryTextAngle(newBoundary);
				}
				if (getBoundaryAlpha() != 255) {
					setBoundaryAlpha(255);
				}
				// A newProgress of -1 means no progress, and both values go to 0. Otherwise the
				// pair sums to 1: for example, 0.3 gives 0.3 and 0.7.
				if(newProgress == -1)
				{
					setProgresses(new ProgressPair(0f,0f));
				}
				else
				{
					setProgresses(new ProgressPair(newProgress, 1f - newProgress));
				}
				
			
		

		} else {
			List<PropertyValuesHolder> animations = new ArrayList<PropertyValuesHolder>();
			
				if (getCenterInt() != newInt) {
					// Holders for these properties get only an end value, so the animator reads
					// the start from the matching getter, such as getCenterInt.
					animations.add(PropertyValuesHolder.ofInt(
							"centerInt", new int[] { newInt }));
				}
				if (getBoundaryTextAngle() != newBoundary) {
					animations
							.add(PropertyValuesHolder.ofFloat("boundaryTextAngle", new float[] { newBoundary }));
				}
				if (getBoundaryAlpha() != 255) {
					animations.add(PropertyValuesHolder
							.ofInt("boundaryAlpha", new int[] { 255 }));
				}
				if(newProgress == -1)
				{
					// The progress holder gives both ends, starting from the current pair, and
					// interpolates between them with ProgressesEvaluator.
					animations.add(PropertyValuesHolder.ofObject("progresses",
								new ProgressesEvaluator(), new Object[] { getProgresses(),
								new ProgressPair(0,0) }));
				}
				else
				{
					animations.add(PropertyValuesHolder.ofObject("progresses",
								new ProgressesEvaluator(), new Object[] { getProgresses(),
								new ProgressPair(newProgress, 1f - newProgress) }));	
				}
			
			

			// The list is never empty, because a progress holder is always added. All properties
			// run together on this controller for 1.3 seconds with deceleration.
			ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(this,
					animations.toArray(new PropertyValuesHolder[0]));

			animation.setInterpolator(new DecelerateInterpolator());

			animation.setDuration(1300L);

			animation.start();
		}
	}

	public void setBottomText1(String text1) {
		summary.setBottomText1(text1);

	}

	public void setBottomText2(String text2) {
		summary.setBottomText2(text2);

	}

	public void setBoundaryText(String boundary) {
		summary.setBoundaryText(boundary);
	}

}
