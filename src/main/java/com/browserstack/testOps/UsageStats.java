package com.browserstack.testOps;

import java.util.HashMap;
import java.util.Map;

public class UsageStats {
    private static final UsageStats INSTANCE = new UsageStats();

    public static UsageStats getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> getDataToSave() {
        return new HashMap<>();
    }
}
