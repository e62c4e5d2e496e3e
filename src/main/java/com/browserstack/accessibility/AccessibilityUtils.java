package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONObject;

import org.openqa.selenium.remote.RemoteWebDriver;

public class AccessibilityUtils {
    public static void performScanForCli(RemoteWebDriver driver, String thTestRunUuid, String command, JSONObject args, boolean isApp) {
    }

    public static Object runWebAccessibilityResultScript(String command, RemoteWebDriver driver) {
        return null;
    }

    public static void finishScanningForCli(boolean shouldWait, String thTestRunUuid, RemoteWebDriver driver, JSONObject args, boolean isApp) {
    }
}
