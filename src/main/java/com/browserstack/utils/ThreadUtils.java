package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

public class ThreadUtils {
    public static void spawnThreadsForPlatformIndex(int status, BrowserStackConfig config) {
    }
}
