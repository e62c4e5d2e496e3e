/*
 * Holds one thread's current-test data in a concurrent map; updateData overwrites by key, and
 * getData falls back to the given default.
 */
package com.browserstack.v2.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestFrameworkInstance {
    private final Map<String, Object> data = new ConcurrentHashMap<>();

    public void updateData(String key, Object value) {
        data.put(key, value);
    }

    public Object getData(String key, Object defaultValue) {
        return data.getOrDefault(key, defaultValue);
    }
}
