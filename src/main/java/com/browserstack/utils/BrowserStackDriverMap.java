package com.browserstack.utils;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;

public class BrowserStackDriverMap {
    public static void addToSdkStatusThreadMap(Boolean enabled) {
    }

    public static boolean isSDKWebDriver() {
        return true;
    }

    public static void removeSDKStatus() {
    }

    public static void addToRemoteServerURLMap(Integer threadId, String url) {
    }

    public static void removeFromRemoteServerURLMap(Integer threadId) {
    }

    public static void addToTestNgCurrentRemoteWebdriverHashMap(Integer threadId, TestNgCurrentRemoteWebdriver driver) {
    }

    public static TestNgCurrentRemoteWebdriver getTestNGCurrentThreadDriver() {
        return null;
    }

    public static void enableStaticWebDriver(Integer threadId) {
    }

    public static TestNgCurrentRemoteWebdriver getTestNGCucumberCurrentThreadStaticDriver() {
        return null;
    }

    public static String getTestName(Integer threadId) {
        return null;
    }

    public static String getSessionName(int threadId) {
        return null;
    }

    public static void printAllDrivers() {
    }
}
