package com.browserstack.v2.framework;

import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.util.function.Consumer;

public class TestFramework {
    public static void registerObserver(TestFrameworkState state, HookState hook, Consumer<Event> observer) {
    }

    public static Object getState(TestFrameworkInstance instance, String key, Object defaultValue) {
        return instance == null ? defaultValue : instance.getData(key, defaultValue);
    }

    public TestFrameworkInstance getCurrentTestInstance() {
        return null;
    }
}
