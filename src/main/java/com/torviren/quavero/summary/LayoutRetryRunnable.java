/*
 * Posted by HeaderLayoutListener one second after layout. When run, it reloads the fragment's
 * models.
 */
package com.torviren.quavero.summary;

class LayoutRetryRunnable implements Runnable {

    final HeaderLayoutListener listener;

    LayoutRetryRunnable(HeaderLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.reloadModels();
    }
}
