package com.browserstack.testOps;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** This JVM's Test Observability counters, reported at the build stop (child JVMs through their reports). */
public class UsageStats {
    private static final UsageStats INSTANCE = new UsageStats();
    private final Map<String, Long> counters = new ConcurrentHashMap<>();

    public static UsageStats getInstance() {
        return INSTANCE;
    }

    public void increment(String counter, long by) {
        // Atomic per key, so several threads can add to one counter; a counter not seen before
        // starts at by.
        counters.merge(counter, by, Long::sum);
    }

    public Map<String, Object> getDataToSave() {
        // A copy: increments made after this call are not in the returned map.
        return new HashMap<>(counters);
    }
}
