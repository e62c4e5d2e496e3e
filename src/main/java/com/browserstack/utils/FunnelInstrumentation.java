package com.browserstack.utils;

import browserstack.shaded.okhttp3.OkHttpClient;

import com.browserstack.config.BrowserStackConfig;

import java.util.HashMap;

public class FunnelInstrumentation {
    private static BrowserStackConfig config;

    public static void setBrowserStackConfig(BrowserStackConfig browserStackConfig) {
        config = browserStackConfig;
    }

    public static void sendSDKEvent(String event, boolean async, String reason) {
    }

    public static OkHttpClient getHttpClient(HashMap<String, String> proxySettings) {
        return new OkHttpClient();
    }
}
