/*
 * Opens and closes the run's TestHub build through one shared instance. onStart posts the build
 * details and stores the returned build id, JWT and any accessibility token as System properties,
 * which other code reads through getPropertyfromEnvOrSystem. onComplete flushes the batched
 * events, and only when a build id was stored does it add up usage counters across the platform
 * reports and send the stop request. onStart must therefore run first, in the same JVM, for
 * onComplete to stop anything.
 */
package com.browserstack.testOps;

import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.ThreadUtils;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.Map;

/** Starts and stops the run's TestHub build when testObservability or accessibility is on. */
public class Listener {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(Listener.class);
    private static final Listener INSTANCE = new Listener();

    public static Listener getInstance() {
        return INSTANCE;
    }

    public void onStart(BrowserStackConfig config) {
        // With neither flag set, no build is started and no JWT is stored, so
        // shouldProcessEventForTesthub stays false.
        if (!config.isTestOpsSession() && !config.isAccessibilitySession()) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("name", config.getBuildName());
        body.put("project_name", config.getProjectName());
        // Taken from the capabilities and may be null when it is not configured.
        body.put("build_identifier", config.getCapabilities().get("buildIdentifier"));
        body.put("start_time", Instant.now().toString());
        body.put("ci_info", new JSONObject(UtilityMethods.getCiInfo()));
        JSONObject framework = new JSONObject();
        framework.put("frameworkName", config.getFramework());
        framework.put("frameworkVersion", new JSONObject(config.getFrameworkVersionMap()));
        framework.put("sdkVersion", Constants.JAVAAGENT_VERSION);
        framework.put("language", "java");
        body.put("framework_details", framework);
        body.put("observability", config.isTestOpsSession());
        body.put("test_orchestration", TestOrchestrationUtils.getInstance().getConfigForBuildStart());
        if (config.isAccessibilitySession()) {
            JSONObject accessibility = new JSONObject();
            // Sends the configured accessibilityOptions, or an empty object if none is set.
            accessibility.put("settings", config.getCapabilities().getOrDefault("accessibilityOptions", new JSONObject()));
            body.put("accessibility", accessibility);
        }
        JSONObject answer = (JSONObject) ObservabilityUtilityMethods.testHubRequest("POST", "/builds",
                RequestBody.create(ObservabilityUtilityMethods.JSON, body.toJSONString()),
                Credentials.basic(config.getUserName(), config.getAccessKey()));
        // Without an answer no properties are set, so onComplete later finds no build id and
        // returns early.
        if (answer == null) {
            LOGGER.error("TestHub build could not be started");
            return;
        }
        // A field missing from the answer is stored as the text "null", which is not empty.
        System.setProperty("BROWSERSTACK_TESTHUB_UUID", String.valueOf(answer.get("build_hashed_id")));
        System.setProperty("BROWSERSTACK_TESTHUB_JWT", String.valueOf(answer.get("jwt")));
        JSONObject accessibility = (JSONObject) answer.get("accessibility");
        // The token and options are stored only when accessibility reports success, and an options
        // object is then expected in the answer.
        if (accessibility != null && UtilityMethods.isTrue(accessibility.get("success"))) {
            JSONObject options = (JSONObject) accessibility.get("options");
            System.setProperty("BROWSERSTACK_ACCESSIBILITY_TOKEN", String.valueOf(options.get("accessibilityToken")));
            System.setProperty("BROWSERSTACK_ACCESSIBILITY_OPTIONS", options.toJSONString());
        }
        LOGGER.info("TestHub build started: {}", answer.get("build_hashed_id"));
    }

    public void onComplete(BrowserStackConfig config) {
        // Queued events are sent before the stop request, in the order Serenity then Global.
        ObservabilityUtilityMethods.processBatchedRequests("Serenity");
        ObservabilityUtilityMethods.processBatchedRequests("Global");
        String buildId = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
        if (buildId.isEmpty()) {
            return;
        }
        JSONObject usage = new JSONObject(UsageStats.getInstance().getDataToSave());
        for (Object report : ThreadUtils.getPlatformReports()) {
            Object productUsage = ((JSONObject) report).get("productUsage");
            // testObservability counters from each platform report are added to the local ones as
            // longs, for example {"a": 2} plus {"a": 3} gives 5; a counter not seen before is
            // copied as is.
            if (productUsage instanceof Map && ((Map<?, ?>) productUsage).get("testObservability") instanceof Map) {
                ((Map<String, Object>) ((Map<?, ?>) productUsage).get("testObservability")).forEach((counter, count) ->
                        usage.merge(counter, count, (a, b) -> ((Number) a).longValue() + ((Number) b).longValue()));
            }
        }
        JSONObject body = new JSONObject();
        body.put("stop_time", Instant.now().toString());
        body.put("test_orchestration", TestOrchestrationUtils.getInstance().getInstrumentationData(ThreadUtils.getPlatformReports()));
        body.put("product_usage", usage);
        // Sent without credentials, and the answer is not checked.
        ObservabilityUtilityMethods.testHubRequest("PUT", "/builds/" + buildId + "/stop",
                RequestBody.create(ObservabilityUtilityMethods.JSON, body.toJSONString()), null);
    }
}
