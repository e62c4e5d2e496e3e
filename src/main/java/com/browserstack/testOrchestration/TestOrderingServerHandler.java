package com.browserstack.testOrchestration;

import browserstack.shaded.org.json.simple.JSONObject;

import java.util.List;

public class TestOrderingServerHandler {
    private int splitTestsAPICallCount = 0;

    public JSONObject splitTests(List<String> files, String orderingName) {
        return null;
    }

    public List<String> getOrderedTestFiles(JSONObject response) {
        return null;
    }

    public int getSplitTestsAPICallCount() {
        return splitTestsAPICallCount;
    }
}
