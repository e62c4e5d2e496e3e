package com.browserstack.config;

import org.openqa.selenium.remote.RemoteWebDriver;

public class TestNgCurrentRemoteWebdriver {
    private final RemoteWebDriver driver;
    private final Integer threadId;
    private final String sessionId;
    private String testName;
    private boolean sdkEnabled;

    public TestNgCurrentRemoteWebdriver(RemoteWebDriver driver, Integer threadId, String sessionId,
                                        String sessionName, String buildName, Integer platformIndex) {
        this.driver = driver;
        this.threadId = threadId;
        this.sessionId = sessionId;
    }

    public void quitWebDriver() {
    }

    public void setSDKEnabled(boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void updateSessionName(String sessionName) {
    }
}
