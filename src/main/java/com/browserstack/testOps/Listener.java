package com.browserstack.testOps;

import com.browserstack.config.BrowserStackConfig;

public class Listener {
    private static final Listener INSTANCE = new Listener();

    public static Listener getInstance() {
        return INSTANCE;
    }

    public void onStart(BrowserStackConfig config) {
    }

    public void onComplete(BrowserStackConfig config) {
    }
}
