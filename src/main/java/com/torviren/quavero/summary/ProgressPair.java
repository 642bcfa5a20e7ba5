/*
 * Mutable pair of segment fractions, first and second, passed between the animator and the
 * evaluator.
 */
package com.torviren.quavero.summary;

class ProgressPair {
    float first;
    float second;

    public ProgressPair(float first, float second){
        this.first=first;
        this.second=second;
    }
}
