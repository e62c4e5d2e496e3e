package com.browserstack.utils;

public class ObservabilityUtilityMethods {
    public static void processBatchedRequests(String batch) {
    }
}
