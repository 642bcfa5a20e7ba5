package com.torviren.quavero.util;

final class PromptStateListener implements com.e.a.c.c_2{

    @Override
    public void a(com.e.a.n prompt) {
        // Marks a prompt as up so show() skips new ones.
        SubscribePrompt.promptShown = true;
    }

    @Override
    public void b(com.e.a.n prompt) {

    }

    @Override
    public void c(com.e.a.n prompt) {

    }

    @Override
    public void d(com.e.a.n prompt) {
        // Clears the flag so the next show() can display again.
        SubscribePrompt.promptShown = false;
    }

    @Override
    public void e(com.e.a.n prompt) {

    }

    @Override
    public void f(com.e.a.n prompt) {

    }

}
