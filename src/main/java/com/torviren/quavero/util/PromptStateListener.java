/*
 * Keeps SubscribePrompt's shared promptShown flag in step with the snackbar's lifecycle. The flag
 * is set when the snackbar starts showing and cleared when it starts dismissing; the other events
 * are ignored.
 */
package com.torviren.quavero.util;

final class PromptStateListener implements com.nispok.snackbar.listeners.EventListener{

    @Override
    public void onShow(com.nispok.snackbar.Snackbar prompt) {
        // SubscribePrompt.show checks this flag and skips showing another prompt while it is true.
        SubscribePrompt.promptShown = true;
    }

    @Override
    public void onShowByReplace(com.nispok.snackbar.Snackbar prompt) {

    }

    @Override
    public void onShown(com.nispok.snackbar.Snackbar prompt) {

    }

    @Override
    public void onDismiss(com.nispok.snackbar.Snackbar prompt) {
        SubscribePrompt.promptShown = false;
    }

    @Override
    public void onDismissByReplace(com.nispok.snackbar.Snackbar prompt) {

    }

    @Override
    public void onDismissed(com.nispok.snackbar.Snackbar prompt) {

    }

}
