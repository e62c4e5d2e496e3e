/*
 * Holds one tracked driver's state: framework name and version, the platform index fixed at
 * creation, the driver object, and a concurrent key-value map that modules read and write, such as
 * driver_caps and is_browserstack_hub.
 */
package com.browserstack.v2.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AutomationFrameworkInstance {
    public String frameworkName;
    public String frameworkVersion;
    private final int platformIndex;
    private final Map<String, Object> data = new ConcurrentHashMap<>();
    private Object driver;

    public AutomationFrameworkInstance(String frameworkName, String frameworkVersion, int platformIndex) {
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
        this.platformIndex = platformIndex;
    }

    public int getPlatformIndex() {
        return platformIndex;
    }

    public Object getDriver() {
        return driver;
    }

    public void setDriver(Object driver) {
        this.driver = driver;
    }

    /**
     * Returns the live map, so readers see later updates and writes go straight into the instance.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public void updateData(String key, Object value) {
        // The concurrent map rejects null keys and values, so callers must pass non-null ones.
        data.put(key, value);
    }
}
