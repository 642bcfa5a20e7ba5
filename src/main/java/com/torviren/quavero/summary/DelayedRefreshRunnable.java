/*
 * Posted by PreferenceChangeListener. When run, it asks that listener's fragment to reload its
 * models.
 */
package com.torviren.quavero.summary;

class DelayedRefreshRunnable implements Runnable {


    final PreferenceChangeListener listener;

    DelayedRefreshRunnable(PreferenceChangeListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.reloadModels();
    }
}
