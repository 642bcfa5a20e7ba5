/*
 * Interpolates both halves of a ProgressPair linearly and independently. For example, going from
 * (0.2, 0.8) to (0.6, 0.4), fraction 0.5 gives (0.4, 0.6).
 */
package com.torviren.quavero.animation;

import com.nineoldandroids.animation.TypeEvaluator;

public class ProgressesEvaluator implements TypeEvaluator<ProgressPair> {

	@Override
	public ProgressPair evaluate(float fraction, ProgressPair startValue,
			ProgressPair endValue) {
		float startFirst = startValue.first;
		float startSecond = startValue.second;

		float first = (endValue.first - startFirst) * fraction + startFirst;
		float second = (endValue.second - startSecond) * fraction + startSecond;

		return new ProgressPair(first, second);
	}

}
