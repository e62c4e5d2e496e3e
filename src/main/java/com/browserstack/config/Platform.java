/*
 * Wraps one entry of the YAML platforms list and reads its os, version, browser and device keys as
 * strings, with null for missing keys. The map is kept as given, and getCapabilities returns it
 * whole.
 */
package com.browserstack.config;

import java.util.Map;

public class Platform {
    private final Map<String, Object> capabilities;

    public Platform(Map<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    private String get(String key) {
        Object value = capabilities.get(key);
        // A non-string YAML value such as osVersion: 11 comes back in its string form, "11".
        return value == null ? null : String.valueOf(value);
    }

    public String getOs() {
        return get("os");
    }

    public String getOsVersion() {
        return get("osVersion");
    }

    public String getBrowser() {
        return get("browserName");
    }

    public String getBrowserVersion() {
        return get("browserVersion");
    }

    public String getDevice() {
        return get("deviceName");
    }

    public Map<String, Object> getCapabilities() {
        return capabilities;
    }
}
