/*
 * Turns a newly created Selenium session into a CBTSessionCreated event and queues it in the
 * Global batch. The event is sent only by a later processBatchedRequests("Global").
 */
package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;

import java.time.Instant;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ObservabilitySeleniumUtilityMethods {
    /** queues the new session's platform details for TestHub */
    public static void sendPlatformDetails(RemoteWebDriver driver) {
        Capabilities caps = driver.getCapabilities();
        JSONObject details = new JSONObject();
        // String.valueOf turns a missing session id into "null".
        details.put("session_id", String.valueOf(driver.getSessionId()));
        details.put("browser", caps.getBrowserName());
        details.put("browser_version", caps.getVersion());
        details.put("platform", String.valueOf(caps.getPlatform()));
        // Takes the index from env platformIndex in a child JVM, else the TestNG thread's index,
        // else 0.
        details.put("platform_index", UtilityMethods.getRunningPlatformIndex());
        // This is null when no test name was stored for this thread.
        details.put("test_name", BrowserStackDriverMap.getTestName(UtilityMethods.getCurrentThreadId()));
        JSONObject event = new JSONObject();
        event.put("event_type", "CBTSessionCreated");
        event.put("timestamp", Instant.now().toString());
        event.put("platform_details", details);
        ObservabilityUtilityMethods.addToBatch("Global", event);
    }
}
