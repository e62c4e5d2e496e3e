/*
 * Runs accessibility scripts from the CLI in the browser of a RemoteWebDriver, looking each one up
 * by name in Scripts. The public methods all go through run, where a missing script or a failed
 * execution is logged and yields null, so callers never get an exception from it. Web sessions run
 * scripts asynchronously and app sessions synchronously.
 */
package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import org.openqa.selenium.remote.RemoteWebDriver;

/** Runs the CLI's accessibility scripts in the browser: scan, results, summary, save. */
public class AccessibilityUtils {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(AccessibilityUtils.class);

    private static Object run(RemoteWebDriver driver, String name, Object args, boolean isApp) {
        String script = Scripts.getInstance().getScript(name);
        if (script == null) {
            LOGGER.debug("No accessibility script {}", name);
            return null;
        }
        try {
            // executeAsyncScript waits until the script invokes Selenium's callback, so web
            // scripts must call it; app scripts simply return their value.
            return isApp ? driver.executeScript(script, args) : driver.executeAsyncScript(script, args);
        } catch (Exception e) {
            LOGGER.debug("Accessibility script {} failed: {}", name, UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    public static void performScanForCli(RemoteWebDriver driver, String thTestRunUuid, String command, JSONObject args, boolean isApp) {
        LOGGER.debug("Accessibility scan before {} for test run {}", command, thTestRunUuid);
        run(driver, "scan", args, isApp);
    }

    public static Object runWebAccessibilityResultScript(String command, RemoteWebDriver driver) {
        // Any command other than getResults falls back to the summary script.
        return run(driver, command.equals("getResults") ? "getResults" : "getResultsSummary", new JSONObject(), false);
    }

    public static void finishScanningForCli(boolean shouldWait, String thTestRunUuid, RemoteWebDriver driver, JSONObject args, boolean isApp) {
        // Results are saved only when the caller asks to wait and the session is still open; a
        // null session id means the driver has already quit.
        if (!shouldWait || driver == null || driver.getSessionId() == null) {
            return;
        }
        LOGGER.info("Accessibility results of test run {} saved: {}", thTestRunUuid, run(driver, "saveResults", args, isApp));
    }
}
