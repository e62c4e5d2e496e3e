package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.config.BrowserStackConfig;

public class AccessibilityUtilityMethods {
    public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        return false;
    }

    public static JSONObject getNonBSA11yCapabilities() {
        return null;
    }
}
