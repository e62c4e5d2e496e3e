/*
 * Handles capabilities for Selenium 3.5 and later, placing every non-standard option inside the
 * single bstack:options map.
 */
package com.browserstack.selenium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;

/** Selenium 3.5 and later: W3C capabilities, BrowserStack's under bstack:options. */
public class SeleniumMutableCapsUtils implements SeleniumInterface {
    /**
     * Standard W3C names that must stay at the top level instead of being nested.
     */
    private static final List<String> W3C_CAPABILITIES = Arrays.asList("browserName", "browserVersion", "platformName",
            "acceptInsecureCerts", "pageLoadStrategy", "proxy", "setWindowRect", "timeouts", "unhandledPromptBehavior",
            "strictFileInteractability");

    @Override
    public Capabilities copyCapabilities(Capabilities caps, ArrayList<String> customCaps) {
        Map<String, Object> map = new HashMap<>(caps.asMap());
        map.keySet().removeAll(customCaps);
        return new MutableCapabilities(map);
    }

    @Override
    public Capabilities setBStackOptions(Capabilities caps, Map<String, Object> options) {
        MutableCapabilities result = new MutableCapabilities(caps);
        Map<String, Object> bstackOptions = new HashMap<>();
        // Existing bstack:options entries are carried over so earlier options survive; a value
        // that is not a Map is discarded and replaced by the rebuilt map.
        if (caps.getCapability("bstack:options") instanceof Map) {
            bstackOptions.putAll((Map<String, Object>) caps.getCapability("bstack:options"));
        }
        for (Map.Entry<String, Object> option : options.entrySet()) {
            // Routing example: browserVersion stays at the top level, a vendor-prefixed key such
            // as goog:chromeOptions also stays because it contains a colon, and buildName is
            // placed inside bstack:options.
            if (W3C_CAPABILITIES.contains(option.getKey()) || option.getKey().contains(":")) {
                result.setCapability(option.getKey(), option.getValue());
            } else {
                bstackOptions.put(option.getKey(), option.getValue());
            }
        }
        // The nested map is written even when it is empty.
        result.setCapability("bstack:options", bstackOptions);
        return result;
    }
}
