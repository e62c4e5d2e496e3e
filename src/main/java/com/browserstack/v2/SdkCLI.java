package com.browserstack.v2;

import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;

import java.util.List;

public class SdkCLI {
    private static final SdkCLI INSTANCE = new SdkCLI();

    public static void bootstrap() {
    }

    public static SdkCLI getInstance() {
        return INSTANCE;
    }

    public boolean isRunning() {
        return false;
    }

    public void setupTestFramework() {
    }

    public void setupAutomationFramework() {
    }

    public AutomationFramework getAutomationFramework() {
        return null;
    }

    public TestFramework getTestFramework() {
        return null;
    }

    public List<String> testOrchestrationSession(List<String> testFiles, String orderingName) {
        return null;
    }

    public void stop() {
    }
}
