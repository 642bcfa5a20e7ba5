/*
 * Posted by SpinnerSelectRunnable to put the saved item-selected listener back on the spinner.
 */
package com.torviren.quavero;

class SpinnerListenerRestore implements Runnable {
    final SpinnerSelectRunnable parent;

    SpinnerListenerRestore(SpinnerSelectRunnable parent) {
        this.parent = parent;
    }

    public void run() {
        parent.spinner.setOnItemSelectedListener(parent.listener);
    }
}
