/*
 * Mutable pair of progress floats that is animated as one value.
 */
package com.torviren.quavero.animation;

class ProgressPair {
	float first;
	float second;

	public ProgressPair(float first, float second) {
		this.first = first;
		this.second = second;
	}
}
