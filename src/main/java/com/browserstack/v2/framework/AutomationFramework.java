/*
 * Tracks one automation-framework instance per thread and dispatches lifecycle events to observers
 * registered per state and hook. Observers sit in a static map keyed "STATE:HOOK", e.g.
 * "CREATE:PRE", shared by every framework object. trackEvent creates or reuses the thread's
 * instance, folds the event's driver and caps into it, then calls notify. register and notify are
 * package-level so TestFramework reuses them with its own map.
 */
package com.browserstack.v2.framework;

import com.browserstack.config.Constants;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The automation framework in CLI mode: each thread's driver as an instance, and the modules observing its events. */
public class AutomationFramework {
    public static final String KEY_DRIVER_CAPS = "driver_caps";
    /**
     * Static, so observers registered by modules stay in effect across every AutomationFramework
     * object.
     */
    private static final Map<String, List<Consumer<Event>>> observers = new ConcurrentHashMap<>();
    /**
     * Inheritable: a thread started from a tracked thread begins with a reference to the parent's
     * instance.
     */
    private static final ThreadLocal<AutomationFrameworkInstance> tracked = new InheritableThreadLocal<>();
    private final String frameworkName;
    private final String frameworkVersion;

    public AutomationFramework(String frameworkName, String frameworkVersion) {
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
    }

    public static void registerObserver(AutomationFrameworkState state, HookState hook, Consumer<Event> observer) {
        register(observers, state, hook, observer);
    }

    static void register(Map<String, List<Consumer<Event>>> observers, Enum<?> state, HookState hook, Consumer<Event> observer) {
        // A copy-on-write list lets notify iterate while other threads register.
        observers.computeIfAbsent(state + ":" + hook, key -> new CopyOnWriteArrayList<>()).add(observer);
    }

    /** calls the observers of the state and hook with the event's data, its states added */
    static void notify(Map<String, List<Consumer<Event>>> observers, Enum<?> state, HookState hook, Map<String, Object> data, String stateKey) {
        // Writes the state and hook names into the caller's map before wrapping it, so the caller
        // sees them too.
        data.put(stateKey, state.name());
        data.put("hookState", hook.name());
        Event event = new Event(data);
        // With no observers for the key, an empty list is used and nothing runs; observers run in
        // registration order on the calling thread, and one that throws stops the rest.
        for (Consumer<Event> observer : observers.getOrDefault(state + ":" + hook, new CopyOnWriteArrayList<>())) {
            observer.accept(event);
        }
    }

    public static AutomationFrameworkInstance getTrackedInstance() {
        return tracked.get();
    }

    public static Object getState(AutomationFrameworkInstance instance, String key, Object defaultValue) {
        // A null instance or a missing key yields defaultValue.
        return instance == null ? defaultValue : instance.getData().getOrDefault(key, defaultValue);
    }

    /** a new driver gets a new instance on CREATE/PRE; the event's data updates this thread's instance */
    public void trackEvent(AutomationFrameworkState state, HookState hook, HashMap<String, Object> data) {
        // A thread with no instance, or any CREATE/PRE event, gets a fresh instance, so a second
        // driver created on the same thread replaces the first one's instance.
        if (tracked.get() == null || (state == AutomationFrameworkState.CREATE && hook == HookState.PRE)) {
            tracked.set(new AutomationFrameworkInstance(frameworkName, frameworkVersion, UtilityMethods.getRunningPlatformIndex()));
        }
        AutomationFrameworkInstance instance = tracked.get();
        // Only non-null driver and caps overwrite, so a later event without them keeps the earlier
        // values.
        if (data.get("driver") != null) {
            instance.setDriver(data.get("driver"));
        }
        if (data.get("caps") != null) {
            // Raw caps are stored before observers run; WebdriverModule's CREATE/PRE observer then
            // overwrites them with the adjusted copy.
            instance.updateData(KEY_DRIVER_CAPS, data.get("caps"));
        }
        // Passed along so observers can reach this thread's instance.
        data.put("instance", instance);
        notify(observers, state, hook, data, "frameworkState");
    }

    public Object getDriverCaps() {
        // Caps of this thread's instance, or null when the thread has none.
        return getState(tracked.get(), KEY_DRIVER_CAPS, null);
    }

    public String getOptimalHubUrl() {
        // Falls back to HTTPS_HUB_URL when the configured hub URL is null or empty.
        return UtilityMethods.isNullOrEmpty(UtilityMethods.getHubUrl()) ? Constants.HTTPS_HUB_URL : UtilityMethods.getHubUrl();
    }
}
