/*
 * Asks the TestHub build named by BROWSERSTACK_TESTHUB_UUID to order test files. splitTests posts
 * the file list with an ordering name and returns the parsed answer, and getOrderedTestFiles reads
 * the ordered list out of that answer. A per-instance counter records how many requests were
 * tried.
 */
package com.browserstack.testOrchestration;

import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.util.List;

/** The test orchestration API of the TestHub build: orders the test files by the chosen ordering. */
public class TestOrderingServerHandler {
    private int splitTestsAPICallCount = 0;

    public JSONObject splitTests(List<String> files, String orderingName) {
        // The count goes up before the request, so failed calls count too. On failure splitTests
        // returns null, which must not be passed to getOrderedTestFiles.
        splitTestsAPICallCount++;
        JSONObject body = new JSONObject();
        body.put("test_files", files);
        body.put("ordering", orderingName);
        String buildId = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
        return (JSONObject) ObservabilityUtilityMethods.testHubRequest("POST", "/builds/" + buildId + "/split-tests",
                RequestBody.create(ObservabilityUtilityMethods.JSON, body.toJSONString()), null);
    }

    public List<String> getOrderedTestFiles(JSONObject response) {
        return (JSONArray) response.get("ordered_test_files");
    }

    public int getSplitTestsAPICallCount() {
        return splitTestsAPICallCount;
    }
}
