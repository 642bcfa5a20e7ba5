package com.torviren.quavero.animation;

import com.nineoldandroids.animation.TypeEvaluator;

/**
 * Interpolates each part linearly; fraction 0.5 from (0, 1) to (0.4, 0.6) gives (0.2, 0.8).
 */
public class ProgressesEvaluator implements TypeEvaluator<ProgressPair> {

	@Override
	public ProgressPair evaluate(float fraction, ProgressPair startValue,
			ProgressPair endValue) {
		float a0 = startValue.first;
		float a1 = startValue.second;

		float v0 = (endValue.first - a0) * fraction + a0;
		float v1 = (endValue.second - a1) * fraction + a1;

		return new ProgressPair(v0, v1);
	}

}
