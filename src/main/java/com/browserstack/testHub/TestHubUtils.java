package com.browserstack.testHub;

public class TestHubUtils {
    public static boolean shouldProcessEventForTesthub() {
        return false;
    }
}
