package com.browserstack.v2.framework;

import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** The test framework in CLI mode: each thread's current test as an instance, and the modules observing it. */
public class TestFramework {
    private static final Map<String, List<Consumer<Event>>> observers = new ConcurrentHashMap<>();
    /**
     * Plain ThreadLocal, unlike AutomationFramework: each thread gets its own instance, never
     * null, and it keeps data from earlier tests.
     */
    private static final ThreadLocal<TestFrameworkInstance> current = ThreadLocal.withInitial(TestFrameworkInstance::new);

    public static void registerObserver(TestFrameworkState state, HookState hook, Consumer<Event> observer) {
        AutomationFramework.register(observers, state, hook, observer);
    }

    public static Object getState(TestFrameworkInstance instance, String key, Object defaultValue) {
        return instance == null ? defaultValue : instance.getData(key, defaultValue);
    }

    public TestFrameworkInstance getCurrentTestInstance() {
        return current.get();
    }

    /** the event's data (test name, uuid, tags) updates this thread's test, then the observers are called */
    public void trackEvent(TestFrameworkState state, HookState hook, HashMap<String, Object> data) {
        // Copied before notify, so observers read the updated test; the state keys that notify
        // adds reach only the event.
        data.forEach(current.get()::updateData);
        AutomationFramework.notify(observers, state, hook, data, "testFrameworkState");
    }
}
