/*
 * Wraps the data map handed to observers by reference, so every observer sees the caller's map;
 * toString shows only the keys, e.g. Event[frameworkState, hookState].
 */
package com.browserstack.v2.eventBus;

import java.util.Map;

public class Event {
    private final Map<String, Object> data;

    public Event(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Event" + data.keySet();
    }
}
