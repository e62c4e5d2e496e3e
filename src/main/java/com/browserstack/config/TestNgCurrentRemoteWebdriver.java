/*
 * Records one driver created in a test thread, with its thread id, session id, test name and
 * platform index, and acts on that session. quitWebDriver and updateSessionName log errors instead
 * of throwing, so cleanup and naming never fail the caller. A null platformIndex is filled in when
 * the object is built.
 */
package com.browserstack.config;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.Collections;

import org.openqa.selenium.remote.RemoteWebDriver;

/** One driver created in a test thread. */
public class TestNgCurrentRemoteWebdriver {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(TestNgCurrentRemoteWebdriver.class);
    private final RemoteWebDriver driver;
    private final Integer threadId;
    private final String sessionId;
    private final Integer platformIndex;
    private String testName;
    private boolean sdkEnabled;

    public TestNgCurrentRemoteWebdriver(RemoteWebDriver driver, Integer threadId, String sessionId, String testName,
                                        Boolean sdkEnabled, Integer platformIndex) {
        this.driver = driver;
        this.threadId = threadId;
        this.sessionId = sessionId;
        this.testName = testName;
        this.sdkEnabled = UtilityMethods.isTrue(sdkEnabled, true);
        // A null index is replaced by the index that UtilityMethods reports for the platform
        // currently running.
        this.platformIndex = platformIndex == null ? UtilityMethods.getRunningPlatformIndex() : platformIndex;
    }

    /** quits the driver unless the test already did, or it is not the SDK's to handle */
    public void quitWebDriver() {
        if (!sdkEnabled || driver.getSessionId() == null) {
            return;
        }
        try {
            driver.quit();
        } catch (Throwable e) {
            LOGGER.debug("Unable to quit session {}: {}", sessionId, e.toString());
        }
    }

    public void setSDKEnabled(boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }

    public boolean isSDKEnabled() {
        return sdkEnabled;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestName() {
        return testName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Integer getPlatformIndex() {
        return platformIndex;
    }

    public void updateSessionName(String sessionName) {
        // Sent as a browserstack_executor script. For the name login test the script is
        // browserstack_executor: {"action":"setSessionName","arguments":{"name":"login test"}},
        // though the JSON key order can vary.
        JSONObject command = new JSONObject();
        command.put("action", "setSessionName");
        command.put("arguments", new JSONObject(Collections.singletonMap("name", sessionName)));
        try {
            driver.executeScript("browserstack_executor: " + command.toJSONString());
        } catch (Throwable e) {
            LOGGER.debug("Unable to set the name of session {}: {}", sessionId, e.toString());
        }
    }

    @Override
    public String toString() {
        return "session " + sessionId + " of thread " + threadId;
    }
}
