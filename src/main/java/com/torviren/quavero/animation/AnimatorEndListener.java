package com.torviren.quavero.animation;

import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Starts the held animator after both end and cancel, so a cancel is handled like a normal end.
 */
class AnimatorEndListener extends AnimatorListenerAdapter {

	final DoubleBarChartAnimationController controller;
	final ObjectAnimator animator;
	private boolean cancelled;

	AnimatorEndListener(DoubleBarChartAnimationController controller,
			ObjectAnimator animator) {
		this.controller = controller;
		this.animator = animator;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		super.onAnimationCancel(animation);
		cancelled = true;
		animator.start();
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		super.onAnimationEnd(animator);
		if (cancelled) {
			cancelled = false;
			return;
		}
		this.animator.start();
	}
}
