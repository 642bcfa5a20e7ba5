/*
 * Animates the two segment fractions of a CircularSummaryView over 1.3 seconds with deceleration.
 * The ObjectAnimator targets this object's progresses property. On each frame it calls
 * setProgresses with a ProgressPair interpolated by ProgressEvaluator, and setProgresses forwards
 * both values to the view's setProgressPair.
 */
package com.torviren.quavero.summary;

import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * An easily understandable way to animate the progress of a
 * {@link CircularSummaryView}. The "progresses" property is animated through
 * {@link #setProgresses(ProgressPair)} and {@link #getProgresses()}.
 */
public class ProgressAnimator {

	private final CircularSummaryView view;

	public ProgressAnimator(CircularSummaryView view) {
		this.view = view;
	}

	public void setProgress(float fraction) {
		List<PropertyValuesHolder> animations = new ArrayList<PropertyValuesHolder>();
		PropertyValuesHolder animation;
		// A fraction of -1 animates both segments down to 0; any other fraction animates to
		// (fraction, 1 - fraction), for example 0.3 animates to (0.3, 0.7).
		if (fraction == -1) {
		    animation = PropertyValuesHolder.ofObject("progresses",new ProgressEvaluator(),new Object[]{getProgresses(),new ProgressPair(0.0f,0.0f)});
		    animations.add(animation);
		} else {
		    animation = PropertyValuesHolder.ofObject("progresses",new ProgressEvaluator(),new Object[]{getProgresses(),new ProgressPair(fraction,1-fraction)});
            animations.add(animation);
		}
        // Targets this object rather than the view, so the animator reads and writes progresses
        // through getProgresses and setProgresses; the start value is the view's pair at call
        // time.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, new PropertyValuesHolder[]{animation});
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(1300L);
        animator.start();		
	}

	public float getProgress() {
		return view.getProgress();
	}

	public float getProgress2() {
		return view.getProgress2();
	}
	
    public void setProgresses(ProgressPair pair) {
        view.setProgressPair(pair.first,pair.second);
    }
    
    public ProgressPair getProgresses() {       
        return new ProgressPair(getProgress(),getProgress2());
    }
	

}
