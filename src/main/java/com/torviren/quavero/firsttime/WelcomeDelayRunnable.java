/*
 * Task the welcome screen posts one second after its activity is created; it calls the fragment's
 * ensureView.
 */
package com.torviren.quavero.firsttime;

class WelcomeDelayRunnable implements Runnable {
    final WelcomeFragment fragment;

    WelcomeDelayRunnable(WelcomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.ensureView();
    }
}
