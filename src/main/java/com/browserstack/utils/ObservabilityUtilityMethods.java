package com.browserstack.utils;

import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.org.json.simple.JSONArray;

import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.UsageStats;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test Observability (TestHub) calls, and the events queued per batch until they are sent in one request. */
public class ObservabilityUtilityMethods {
    public static final String TESTHUB_API = "https://collector-observability.browserstack.com/api/v1";
    public static final MediaType JSON = MediaType.parse("application/json");
    /**
     * Batch name mapped to the events waiting to be sent.
     */
    private static final Map<String, List<Object>> batches = new ConcurrentHashMap<>();

    public static void addToBatch(String batch, Object event) {
        // added under the batch's lock, so the event is in the list a concurrent processBatchedRequests removes, or in a new one
        batches.compute(batch, (name, events) -> {
            List<Object> list = events == null ? new CopyOnWriteArrayList<>() : events;
            list.add(event);
            return list;
        });
    }

    public static void processBatchedRequests(String batch) {
        // Removed before sending, so events added meanwhile start a new list for the next call. A
        // failed send drops these events.
        List<Object> events = batches.remove(batch);
        // When TestHub events are not processed, the removed events are discarded.
        if (events == null || events.isEmpty() || !TestHubUtils.shouldProcessEventForTesthub()) {
            return;
        }
        JSONArray body = new JSONArray();
        body.addAll(events);
        // eventsSent grows only when the request succeeded.
        if (testHubRequest("POST", "/batch", RequestBody.create(JSON, body.toJSONString()), null) != null) {
            UsageStats.getInstance().increment("eventsSent", events.size());
        }
    }

    /** a TestHub call with the build's JWT, or the given authorization; the parsed answer, null on failure */
    public static Object testHubRequest(String method, String path, RequestBody body, String authorization) {
        // The JWT is read on every call, so a value set after startup is used.
        String auth = authorization != null ? authorization : "Bearer " + UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT");
        return UtilityMethods.requestJSON(new Request.Builder().url(TESTHUB_API + path).method(method, body).addHeader("Authorization", auth).build());
    }
}
