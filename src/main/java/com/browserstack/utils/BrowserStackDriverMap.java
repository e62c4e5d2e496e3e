/*
 * Keeps, per test thread, the SDK-handling flag, remote server URL, current and static driver and
 * test name, in concurrent maps keyed by the int thread id from UtilityMethods.getCurrentThreadId.
 * Methods without a threadId parameter act on the calling thread's entries. Every driver ever
 * registered is also appended to one JVM-wide list, which printAllDrivers and
 * UtilityMethods.quitAllActiveWebDrivers walk.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Per-thread records of the drivers the tests create. */
public class BrowserStackDriverMap {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackDriverMap.class);
    private static final Map<Integer, Boolean> sdkStatus = new ConcurrentHashMap<>();
    private static final Map<Integer, String> remoteServerURLs = new ConcurrentHashMap<>();
    private static final Map<Integer, TestNgCurrentRemoteWebdriver> currentDrivers = new ConcurrentHashMap<>();
    private static final Map<Integer, TestNgCurrentRemoteWebdriver> staticDrivers = new ConcurrentHashMap<>();
    private static final Map<Integer, String> testNames = new ConcurrentHashMap<>();
    private static final List<TestNgCurrentRemoteWebdriver> allDrivers = new CopyOnWriteArrayList<>();

    public static void addToSdkStatusThreadMap(Boolean enabled) {
        // isTrue with default true stores true for a null flag, so a driver counts as SDK-handled
        // unless it is explicitly disabled.
        sdkStatus.put(UtilityMethods.getCurrentThreadId(), UtilityMethods.isTrue(enabled, true));
    }

    public static boolean isSDKWebDriver() {
        // A thread that never stored a flag, or removed it, also reads true.
        return sdkStatus.getOrDefault(UtilityMethods.getCurrentThreadId(), true);
    }

    public static void removeSDKStatus() {
        sdkStatus.remove(UtilityMethods.getCurrentThreadId());
    }

    public static void addToRemoteServerURLMap(Integer threadId, String url) {
        remoteServerURLs.put(threadId, url);
    }

    public static String getRemoteServerURL(Integer threadId) {
        return remoteServerURLs.get(threadId);
    }

    public static void removeFromRemoteServerURLMap(Integer threadId) {
        remoteServerURLs.remove(threadId);
    }

    public static void addToTestNgCurrentRemoteWebdriverHashMap(Integer threadId, TestNgCurrentRemoteWebdriver driver) {
        // A thread's later driver replaces its current entry, but the list keeps every driver,
        // including replaced ones.
        currentDrivers.put(threadId, driver);
        allDrivers.add(driver);
    }

    public static TestNgCurrentRemoteWebdriver getTestNGCurrentThreadDriver() {
        return currentDrivers.get(UtilityMethods.getCurrentThreadId());
    }

    /**
     * Copies the thread's current driver into the static map, and does nothing when that thread
     * has none yet.
     */
    public static void enableStaticWebDriver(Integer threadId) {
        TestNgCurrentRemoteWebdriver driver = currentDrivers.get(threadId);
        if (driver != null) {
            staticDrivers.put(threadId, driver);
        }
    }

    public static TestNgCurrentRemoteWebdriver getTestNGCucumberCurrentThreadStaticDriver() {
        return staticDrivers.get(UtilityMethods.getCurrentThreadId());
    }

    public static void setTestName(Integer threadId, String testName) {
        // ConcurrentHashMap rejects null values, so a null name clears the entry instead.
        if (testName == null) {
            testNames.remove(threadId);
        } else {
            testNames.put(threadId, testName);
        }
    }

    public static String getTestName(Integer threadId) {
        return testNames.get(threadId);
    }

    /**
     * Reads the same test-name map as getTestName.
     */
    public static String getSessionName(int threadId) {
        return testNames.get(threadId);
    }

    public static List<TestNgCurrentRemoteWebdriver> getAllDrivers() {
        // Returns the live copy-on-write list; iterating it sees a snapshot, so drivers added
        // meanwhile are not visited.
        return allDrivers;
    }

    public static void printAllDrivers() {
        for (TestNgCurrentRemoteWebdriver driver : allDrivers) {
            if (driver.isSDKEnabled()) {
                LOGGER.info("[platform {}] Session {} ran test {}", driver.getPlatformIndex(), driver.getSessionId(), driver.getTestName());
            }
        }
    }
}
