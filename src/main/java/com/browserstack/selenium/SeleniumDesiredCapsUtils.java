/*
 * Handles capabilities as one flat map for Selenium before 3.5.
 */
package com.browserstack.selenium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.DesiredCapabilities;

/** Selenium before 3.5: flat (JSON wire) capabilities. */
public class SeleniumDesiredCapsUtils implements SeleniumInterface {
    @Override
    public Capabilities copyCapabilities(Capabilities caps, ArrayList<String> customCaps) {
        Map<String, Object> map = new HashMap<>(caps.asMap());
        // Keys are removed from the copied map only, so the caller's capabilities keep the custom
        // entries.
        map.keySet().removeAll(customCaps);
        return new DesiredCapabilities(map);
    }

    @Override
    public Capabilities setBStackOptions(Capabilities caps, Map<String, Object> options) {
        // Each option becomes a top-level capability and replaces any existing value with the same
        // name.
        DesiredCapabilities result = new DesiredCapabilities(caps);
        for (Map.Entry<String, Object> option : options.entrySet()) {
            result.setCapability(option.getKey(), option.getValue());
        }
        return result;
    }
}
