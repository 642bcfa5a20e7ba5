package com.torviren.quavero.animation;

import com.d.a.t;

/**
 * Calls a() on the held t after both end and cancel, so a cancel is handled like a normal end.
 */
class AnimatorEndListener extends com.d.a.c_2 {

	final DoubleBarChartAnimationController controller;
	final t animator;

	AnimatorEndListener(DoubleBarChartAnimationController controller,
			t animator) {
		this.controller = controller;
		this.animator = animator;
	}

	@Override
	public void onAnimationCancel(com.d.a.a_2 animation) {
		super.onAnimationCancel(animation);
		animator.a();
	}

	@Override
	public void onAnimationEnd(com.d.a.a_2 animator) {
		super.onAnimationEnd(animator);
		this.animator.a();
	}
}
