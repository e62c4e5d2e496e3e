package com.browserstack.v2.framework;

import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;

import java.util.HashMap;
import java.util.function.Consumer;

public class AutomationFramework {
    public static void registerObserver(AutomationFrameworkState state, HookState hook, Consumer<Event> observer) {
    }

    public static AutomationFrameworkInstance getTrackedInstance() {
        return null;
    }

    public static Object getState(AutomationFrameworkInstance instance, String key, Object defaultValue) {
        return instance == null ? defaultValue : instance.getData().getOrDefault(key, defaultValue);
    }

    public void trackEvent(AutomationFrameworkState state, HookState hook, HashMap<String, Object> data) {
    }

    public Object getDriverCaps() {
        return null;
    }

    public String getOptimalHubUrl() {
        return null;
    }
}
