/*
 * Interpolates both fractions of a ProgressPair linearly for an animator.
 */
package com.torviren.quavero.summary;

import com.nineoldandroids.animation.TypeEvaluator;

/**
 * This evaluates the progress change of the two segments within a progress bar.
 * 
 */
public class ProgressEvaluator implements TypeEvaluator {

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue){
        return interpolate(fraction, (ProgressPair) startValue, (ProgressPair) endValue);
    }

    public ProgressPair interpolate(float fraction, ProgressPair startValue, ProgressPair endValue){
        // Example: going from (0.2, 0.8) to (0.6, 0.4), a fraction of 0.5 gives (0.4, 0.6). Values
        // that are not ProgressPair fail the cast in evaluate.
        float first = startValue.first + (endValue.first - startValue.first)*fraction;
        float second = startValue.second + (endValue.second - startValue.second)*fraction;

        return new ProgressPair(first,second);
    }
}
