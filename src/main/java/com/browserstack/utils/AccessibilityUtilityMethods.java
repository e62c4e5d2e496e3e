package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;

import com.browserstack.config.BrowserStackConfig;

public class AccessibilityUtilityMethods {
    /** accessibility is on and its TestHub build started (which hands out the token) */
    public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        // The token is read from the environment first, then from system properties. An unset
        // token counts as no session.
        return config.isAccessibilitySession()
                && !UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_ACCESSIBILITY_TOKEN").isEmpty();
    }

    /** the chrome args/extensions/prefs the accessibility build start gave for sessions off BrowserStack, else null */
    public static JSONObject getNonBSA11yCapabilities() {
        try {
            // An unset or malformed option, or a value that is not an object, ends in the catch
            // and gives null.
            JSONObject options = (JSONObject) new JSONParser().parse(UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_ACCESSIBILITY_OPTIONS"));
            return (JSONObject) options.get("nonBStackInfraA11yChromeOptions");
        } catch (Exception e) {
            return null;
        }
    }
}
