/*
 * Tracks test retries and failures for test orchestration in one lazily created singleton. It
 * decides for each thread whether a failed test is retried and, for the whole build, whether
 * enough distinct failures have occurred to abort it. Retry counts are keyed by thread id:
 * testFailed raises a count until the configured maximum, then clears it and records the failure,
 * while testPassed and instrumentRetries turn those counts into retried and passed-after-retry
 * counters. When a data directory is set, failures can be appended to per-platform JSON files. A
 * background runner watches that directory, merges each file's tests into the shared failure set
 * and creates an abortBuild marker file once the maximum is reached. getInstrumentationData and
 * getConfigForBuildStart turn the options and counters into JSON summaries.
 */
package com.browserstack.testOrchestration;

import browserstack.shaded.commons.io.FileUtils;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.json.simple.parser.ParseException;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testNgListeners.TestNGOrchestrationHandler;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TestOrchestrationUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestOrchestrationUtils.class);
    private static TestOrchestrationUtils instance = null;
    /**
     * Retry count of the test now running on each thread, keyed by the thread id as a string; a
     * missing key reads as 0.
     */
    private final ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<String, Integer>();
    /**
     * Tests retried at least once. instrumentRetries bumps it only when a thread's count is
     * exactly 1, so each test adds one however many retries it gets.
     */
    private final AtomicInteger retriedTests = new AtomicInteger(0);

    private final AtomicInteger retriedTestsPassed = new AtomicInteger(0);
    /**
     * Static set of failed test names, so a name that fails again or appears in several files
     * counts only once toward maxFailures.
     */
    private static final ConcurrentHashMap.KeySetView<String, Boolean> testFailures = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that an abort set by the runner thread is seen by test threads checking
     * isBuildAbortedOnFailure.
     */
    private static volatile Boolean buildAbortedOnFailure = false;
    /**
     * Holds the time of the first abort; later aborts leave it unchanged.
     */
    private static String buildAbortedTime = null;
    TestOrchestrationOptions options;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Directory holding the failure JSON files and the abortBuild marker. While it is null, no
     * failures are written to files and the runner does nothing.
     */
    private String dataDir;
    /**
     * One parser is shared by test threads and the runner thread, so every parse in this class
     * runs inside synchronized (parser).
     */
    private static final JSONParser parser = new JSONParser();
    private Thread runnerThread = null;
    /**
     * Marker file whose existence makes isBuildAbortedOnFailure(true) report an abort even when
     * this process's flag is false.
     */
    private Path abortBuildFile = null;
    private TestOrchestrationHandler handler;

    /**
     * Matched as substrings of the lowercased framework name. For example, "TestNG" becomes
     * "testng", which contains "testng".
     */
    public static final String[] ABORT_BUILD_ON_FAILURE_SUPPORTED_FRAMEWORKS = {"testng", "junit5"};

    /**
     * Synchronized so that two concurrent first calls cannot build two instances. The constructor
     * reads BrowserStackConfig, so that config must be ready before the first call.
     */
    public static synchronized TestOrchestrationUtils getInstance() {
        if (instance == null) {
            instance = new TestOrchestrationUtils();
        }
        return instance;
    }

    /**
     * A framework equal to "testng", ignoring case, gets the TestNG handler and any other
     * framework gets the base handler. abortBuildFile is set only when the data dir property is
     * present.
     */
    private TestOrchestrationUtils() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        this.options = config.getTestOrchestrationOptions();

        if (config.getFramework() != null && config.getFramework().equalsIgnoreCase("testng")) {
            this.handler = new TestNGOrchestrationHandler();
        } else {
            this.handler = new TestOrchestrationHandler();
        }

        this.dataDir = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TEST_ORCHESTRATION_DATA_DIR");
        if (this.dataDir != null)
            this.abortBuildFile = Paths.get(this.dataDir, "abortBuild").toAbsolutePath();
    }

    /**
     * The overloads without a thread id use the calling thread's id, so they must run on the
     * thread that is executing the test.
     */
    public void setRetryCount(Integer retryCount) {
        this.setRetryCount(UtilityMethods.getCurrentThreadId().toString(), retryCount);
    }

    public void setRetryCount(String threadId, Integer retryCount) {
        this.retryCounts.put(threadId, retryCount);
    }

    public Integer getCurrentTestRetryCount() {
        return this.getCurrentTestRetryCount(UtilityMethods.getCurrentThreadId().toString());
    }

    public Integer getCurrentTestRetryCount(String threadId) {
        // A thread that never failed, or whose count was reset, reads 0.
        return this.retryCounts.getOrDefault(threadId, 0);
    }

    public void resetRetryCount() {
        this.resetRetryCount(UtilityMethods.getCurrentThreadId().toString());
    }

    public void resetRetryCount(String threadId) {
        this.retryCounts.remove(threadId);
    }

    public void incrementRetriedTestsCount() {
        this.retriedTests.incrementAndGet();
    }

    public Integer getRetriedTestsCount() {
        return this.retriedTests.get();
    }

    public void incrementRetriedTestsPassedCount() {
        this.retriedTestsPassed.incrementAndGet();
    }

    public Integer getRetriedTestsPassedCount() {
        return this.retriedTestsPassed.get();
    }

    public Integer getTestFailureCount() {
        return testFailures.size();
    }

    /**
     * Duplicate names are skipped, so getTestFailureCount counts distinct tests.
     */
    public void recordTestFailure(String testName) {
        if (!testFailures.contains(testName)) {
            logger.debug("Recording test failure: " + testName);
            testFailures.add(testName);
        }
    }

    /**
     * The in-memory set is always updated. The file is written only when
     * castNullToBoolean(recordToFile) is true and dataDir is set. The method is synchronized so
     * that two threads of this process cannot interleave their read-modify-write of the same file.
     */
    synchronized public void recordTestFailure(String testName, Boolean recordToFile) {
        this.recordTestFailure(testName);

        if (!UtilityMethods.castNullToBoolean(recordToFile)) {
            return;
        }

        if (this.dataDir == null) {
            return;
        }

        try {
            JSONObject testsJson = new JSONObject();
            JSONObject testObj = new JSONObject();
            JSONArray jsonArr = new JSONArray();

            testObj.put("name", testName);

            String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
            // The file is named after platformIndex. For example, a platformIndex of "2" gives
            // <dataDir>/2.json.
            File fileToWriteTo = Paths.get(this.dataDir, platformIndex + ".json").toFile();

            // An existing file is parsed and its "tests" array extended; otherwise a new object
            // with a one-element array is written.
            if (fileToWriteTo.exists()) {
                try (FileReader reader = new FileReader(fileToWriteTo.getAbsolutePath())) {
                    synchronized (parser) {
                        testsJson = (JSONObject) parser.parse(reader);
                    }
                }
                jsonArr = (JSONArray) testsJson.get("tests");
            }

            jsonArr.add(testObj);
            testsJson.put("tests", jsonArr);

            // The whole file is rewritten as {"tests":[{"name":...},...]}, the format the runner's
            // recordFailures reads. A write error is logged and returns before the success log.
            try (PrintWriter writer = new PrintWriter(new FileWriter(fileToWriteTo.getAbsolutePath()))) {
                writer.write(testsJson.toString());
                writer.flush();
            }
            catch (Throwable e) {
                logger.debug("Error in writing test failures to file: " + UtilityMethods.getStackTraceAsString(e));
                return;
            }

            logger.debug("Recorded test failure to file: " + testName);
        } catch (Exception e) {
            logger.debug("Error in recording test failures: " + UtilityMethods.getStackTraceAsString(e));
        }
    }

    public Boolean isTestFailureRecorded(String testName) {
        if (testFailures.contains(testName)) {
            return true;
        }

        return false;
    }

    /**
     * Repeated calls keep the flag true and keep the first abort time.
     */
    public void setBuildAbortedOnFailure() {
        buildAbortedOnFailure = true;
        if (buildAbortedTime == null) {
            buildAbortedTime = Instant.now().toString();
        }
    }

    public void setBuildAbortedOnFailure(Boolean recordToFile) {
        this.setBuildAbortedOnFailure();

        if (UtilityMethods.castNullToBoolean(recordToFile)) {
            try {
                // createNewFile returns false when the marker already exists, so that case also
                // takes the first debug message.
                if (this.abortBuildFile == null || !this.abortBuildFile.toFile().createNewFile()) {
                    logger.debug("Failed to create file for build aborted on failure");
                } else {
                    logger.debug("Created file for build aborted on failure");
                }
            } catch (Exception e) {
                logger.error("Error in creating file for build aborted on failure: " + e.toString());
            }
        }
    }

    public Boolean isBuildAbortedOnFailure() {
        // While abort-on-failure is disabled this returns false, whatever the flag holds.
        if (!this.options.abortBuildOnFailureEnabled()) {
            return false;
        }

        return buildAbortedOnFailure;
    }

    public Boolean isBuildAbortedOnFailure(boolean fromRunnerFiles) {
        if (!this.options.abortBuildOnFailureEnabled()) {
            return false;
        }

        // The file check lets a process see an abort triggered in another process that created the
        // abortBuild marker.
        if (!UtilityMethods.castNullToBoolean(fromRunnerFiles)) {
            return this.isBuildAbortedOnFailure();
        } else {
            if (!this.isBuildAbortedOnFailure() && (this.abortBuildFile == null || !this.abortBuildFile.toFile().exists())) {
                return false;
            }

            return true;
        }
    }

    /**
     * A retry is allowed while the thread's count is below maxRetries and no abort is seen in
     * memory or on disk. For example, with maxRetries 2, counts 0 and 1 allow a retry and count 2
     * does not.
     */
    public boolean shouldRetry(String threadID) {
        if (this.options == null) {
            return false;
        }

        if (!this.options.retryTestsOnFailureEnabled()) {
            return false;
        }
        boolean toRetry = this.getCurrentTestRetryCount(threadID) < this.options.getMaxRetries()
                && !this.isBuildAbortedOnFailure()
                && !this.isBuildAbortedOnFailure(true);
        logger.debug("shouldRetry: " + toRetry);
        return toRetry;
    }

    /**
     * A test that passes on its first run (count 0) changes nothing. A test that passes after a
     * retry is counted as retried, if its count is 1, and as passed-after-retry. Its count is then
     * reset so that the next test on this thread starts at 0.
     */
    public void testPassed(String threadID) {
        if (this.options == null) {
            return;
        }
        if (!this.options.retryTestsOnFailureEnabled()){
            return;
        }

        int testRetryCount = this.getCurrentTestRetryCount(threadID);
        if (testRetryCount > 0) {
            this.instrumentRetries(threadID);
            this.incrementRetriedTestsPassedCount();
            this.resetRetryCount(threadID);
        }
    }

    public void testPassed() {
        this.testPassed(UtilityMethods.getCurrentThreadId().toString());
    }

    /**
     * The exact match on 1 counts each retried test once. A first failure at count 0 adds nothing
     * and sets the count to 1. A second run, pass or fail, sees 1 and increments the counter, and
     * later runs see 2 or more and add nothing.
     */
    public void instrumentRetries(String threadID) {
        if (this.options == null) {
            return;
        }
        if (!this.options.retryTestsOnFailureEnabled()){
            return;
        }

        int retryCount = this.getCurrentTestRetryCount(threadID);
        if (retryCount == 1) {
            this.incrementRetriedTestsCount();
        }
    }

    /**
     * A failure with retries still available only raises the thread's count, which shouldRetry and
     * isTestRerun then read. Otherwise the count is cleared and the failure is counted toward an
     * abort. For example, with maxRetries 1, the first failure moves the count from 0 to 1, and
     * the second failure sees 1 >= 1, resets it and records the test.
     */
    public void testFailed(String threadID, String testName, boolean recordToFile) {
        try {
            if (this.options == null) {
                return;
            }

            if (!this.options.retryTestsOnFailureEnabled() && !this.options.abortBuildOnFailureEnabled()){
                return;
            }

            int testRetryCount = this.getCurrentTestRetryCount(threadID);
            // This runs before the count changes, so a failure at count 1 marks the test as
            // retried.
            this.instrumentRetries(threadID);
            if (!this.options.retryTestsOnFailureEnabled() || testRetryCount >= this.options.getMaxRetries()) {
                this.resetRetryCount(threadID);

                if (this.options.abortBuildOnFailureEnabled()) {
                    // Once the build is aborted, further failures are neither added to the set nor
                    // written to a file.
                    if (!this.isBuildAbortedOnFailure()) {
                        this.recordTestFailure(testName, recordToFile);
                    }

                    int failureCount = this.getTestFailureCount();
                    // The count includes names merged from other processes' files by the runner.
                    // For example, with maxFailures 3 the third distinct failed name sets the
                    // abort.
                    if (failureCount >= this.options.getMaxFailures()) {
                        this.setBuildAbortedOnFailure();
                        logger.debug("testFailed: Failure count: " + failureCount + " reached allowed max failure count: " + this.options.getMaxFailures() + ". Skipping tests ...");
                        return;
                    }
                }

                return;
            }

            // Reached only while retries are enabled and the count is below maxRetries.
            testRetryCount += 1;
            this.setRetryCount(threadID, testRetryCount);
        } catch (Exception e) {
            logger.error("Error in processing test failures for abortOnFailure: " + e.toString());
        }
    }

    /**
     * Records only in memory, never to a file.
     */
    public void testFailed(String testName) {
        this.testFailed(UtilityMethods.getCurrentThreadId().toString(), testName, false);
    }

    /**
     * True while the current thread's test is running as a retry, that is, after at least one
     * failure.
     */
    public Boolean isTestRerun() {
        if (this.options.retryTestsOnFailureEnabled() && this.getCurrentTestRetryCount() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Holds only this process's counters; getInstrumentationData adds the same keys from other
     * processes' data.
     */
    public HashMap<String, Integer> getDataToSave() {
        HashMap<String, Integer> data = new HashMap<>();
        data.put("testsRetried", this.getRetriedTestsCount());
        data.put("retriedTestsPassed", this.getRetriedTestsPassedCount());
        return data;
    }

    /**
     * Starts from this process's counters and adds each entry's testOrchestration.testsRetried and
     * retriedTestsPassed, cast to Long because json-simple parses integers as Long. A malformed
     * entry stops the loop but keeps the sums reached so far.
     */
    public JSONObject getInstrumentationData(JSONArray instrumentationJson) {
        logger.trace("getInstrumentationData: invoked");
        Integer totalTestsRetried = this.getRetriedTestsCount();
        Integer totalRetriedTestsPassed = this.getRetriedTestsPassedCount();
        try {
            if (instrumentationJson != null && !instrumentationJson.isEmpty()) {
                for (Object jsonBlob : instrumentationJson) {
                    JSONObject testObj = (JSONObject) jsonBlob;
                    JSONObject testServiceData = (JSONObject) testObj.get("testOrchestration");
                    totalTestsRetried += ((Long) testServiceData.get("testsRetried")).intValue();
                    totalRetriedTestsPassed += ((Long) testServiceData.get("retriedTestsPassed")).intValue();
                }
            }
        } catch (Exception e) {
            logger.debug("Exception in getting testOrchestration instrumentation data: " + UtilityMethods.getStackTraceAsString(e));
        }

        try {
            JSONObject testOrchestration = new JSONObject();
            JSONObject retryTestsOnFailure = new JSONObject();
            JSONObject abortBuildOnFailure = new JSONObject();
            JSONObject defaultConfig = new JSONObject();

            // Without options, every feature is reported as disabled, and the same defaultConfig
            // object is used for all three ordering keys.
            if (this.options == null) {
                retryTestsOnFailure.put("enabled", false);
                abortBuildOnFailure.put("enabled", false);
                defaultConfig.put("enabled", false);
                testOrchestration.put("retryTestsOnFailure", retryTestsOnFailure);
                testOrchestration.put("abortBuildOnFailure", abortBuildOnFailure);
                testOrchestration.put("runPreviouslyFailedFirst", defaultConfig);
                testOrchestration.put("rerunPreviouslyFailed", defaultConfig);
                testOrchestration.put("skipFlakyandFailed", defaultConfig);
                return testOrchestration;
            }

            if (this.options.retryTestsOnFailureEnabled()) {
                // Jackson converts the retry settings to a JSONObject, and the summed counters are
                // added to it. When retries are disabled, the object holds only enabled=false.
                retryTestsOnFailure = this.objectMapper.convertValue(this.options.getRetryTestsOnFailure(), JSONObject.class);
                retryTestsOnFailure.put("testsRetried", totalTestsRetried);
                retryTestsOnFailure.put("retriedTestsPassed", totalRetriedTestsPassed);
            }
            retryTestsOnFailure.put("enabled", this.options.retryTestsOnFailureEnabled());
            testOrchestration.put("retryTestsOnFailure", retryTestsOnFailure);

            if (this.options.abortBuildOnFailureEnabled()) {
                abortBuildOnFailure = this.objectMapper.convertValue(this.options.getAbortBuildOnFailure(), JSONObject.class);
                abortBuildOnFailure.put("buildAbortedOnFailure", this.isBuildAbortedOnFailure());
                abortBuildOnFailure.put("buildAbortedTime", buildAbortedTime);
                // buildCompletedTime is the time of this call, not of any test event.
                abortBuildOnFailure.put("buildCompletedTime", Instant.now().toString());
                abortBuildOnFailure.put("testsFailed", this.getTestFailureCount());

            }
            abortBuildOnFailure.put("enabled", this.options.abortBuildOnFailureEnabled());
            testOrchestration.put("abortBuildOnFailure", abortBuildOnFailure);


            if (this.options.testOrderingEnabled()){
                // The key is taken from options, so it varies with the ordering feature in use.
                testOrchestration.put(this.options.getTestOrderingName(), this.handler.getOrderingInstrumentationData());
            }

            testOrchestration.put("userConfig", this.options.getUserConfig());

            return testOrchestration;
        } catch (Exception e) {
            logger.debug("Exception in collating testOrchestration instrumentation data: " + UtilityMethods.getStackTraceAsString(e));
        }

        return  new JSONObject();
    }

    /**
     * Replaces dataDir and abortBuildFile with the given directory. Building the runner empties
     * that directory on the calling thread before the watcher thread starts, so files from earlier
     * runs are not counted.
     */
    public void startAbortBuildOnFailureRunner(String dataDir) {
        if (!options.abortBuildOnFailureEnabled()) {
            return;
        }

        // The runner is only started for supported frameworks
        if (BrowserStackConfig.getInstance().getFramework() == null
                || Arrays.stream(ABORT_BUILD_ON_FAILURE_SUPPORTED_FRAMEWORKS).noneMatch(framework ->
                BrowserStackConfig.getInstance().getFramework().toLowerCase().contains(framework))) {
            return;
        }

        this.dataDir = dataDir;
        if (this.dataDir != null)
            this.abortBuildFile = Paths.get(this.dataDir, "abortBuild").toAbsolutePath();

        this.runnerThread = new Thread(new AbortBuildOnFailureRunner());
        logger.debug("Starting AbortBuildOnFailureRunner thread");
        this.runnerThread.start();
    }

    /**
     * The interrupt makes the runner's blocking take() throw, which its catch logs and then exits.
     */
    public void stopAbortBuildOnFailureRunner() {
        if (!options.abortBuildOnFailureEnabled()) {
            return;
        }

        if (this.runnerThread != null && this.runnerThread.isAlive()) {
            logger.debug("Interrupting AbortBuildOnFailureRunner thread");
            this.runnerThread.interrupt();
        }
    }

    /**
     * Deletes the whole data directory, including failure files and the abortBuild marker.
     */
    public void cleanTempDirs() {
        if (this.dataDir == null) {
            return;
        }

        try {
            FileUtils.deleteDirectory(Paths.get(this.dataDir).toFile());
        } catch (Exception e) {
            logger.debug("Error in deleting test orchestration temp dirs: " + UtilityMethods.getStackTraceAsString(e));
        }
    }

    public void setOrderingApplied(Boolean orderingApplied) {
        if (this.options.testOrderingEnabled()) {
            this.handler.setTestOrderingApplied(orderingApplied);
        }
    }

    public TestOrchestrationHandler getTestOrchestrationHandler() {
        return this.handler;
    }

    /**
     * Uses snake_case keys and adds each feature only when it is enabled, so a build with nothing
     * enabled gets an empty object.
     */
    public JSONObject getConfigForBuildStart() {
        JSONObject config = new JSONObject();
        if(options.getRetryTestsOnFailure().getEnabled()){
            JSONObject retryTestsOnFailure = new JSONObject();
            retryTestsOnFailure.put("enabled", options.getRetryTestsOnFailure().getEnabled());
            retryTestsOnFailure.put("max_retries", options.getRetryTestsOnFailure().getMaxRetries());
            config.put("retry_tests_on_failure", retryTestsOnFailure);
        }

        if(options.getAbortBuildOnFailure().getEnabled()){
            JSONObject abortBuildOnFailure = new JSONObject();
            abortBuildOnFailure.put("enabled", options.getAbortBuildOnFailure().getEnabled());
            abortBuildOnFailure.put("max_failures", options.getAbortBuildOnFailure().getMaxFailures());
            config.put("abort_build_on_failure", abortBuildOnFailure);
        }

        if(options.getRunPreviouslyFailedFirst()){
            JSONObject runPreviouslyFailedFirst = new JSONObject();
            runPreviouslyFailedFirst.put("enabled", options.getRunPreviouslyFailedFirst());
            config.put("run_previously_failed_first", runPreviouslyFailedFirst);
        }

        if(options.getRerunPreviouslyFailed()){
            JSONObject rerunPreviouslyFailed = new JSONObject();
            rerunPreviouslyFailed.put("enabled", options.getRerunPreviouslyFailed());
            config.put("rerun_previously_failed", rerunPreviouslyFailed);
        }

        if(options.getSkipFlakyandFailed()){
            JSONObject skipFlakyandFailed = new JSONObject();
            skipFlakyandFailed.put("enabled", options.getSkipFlakyandFailed());
            config.put("skip_failing_and_flaky", skipFlakyandFailed);
        }

        return config;
    }

    class AbortBuildOnFailureRunner implements Runnable {
        /**
         * Runs on the thread that builds the runner. The early return only skips cleaning when no
         * directory is set.
         */
        public AbortBuildOnFailureRunner() {
            // Clear the data directory so no files from earlier runs remain
            try {
                if (dataDir == null) {
                    return;
                }
                FileUtils.cleanDirectory(new File(dataDir));
            } catch (Exception e) {
                logger.debug("Error in cleaning temp directory: " + UtilityMethods.getStackTraceAsString(e));
            }
        }

        public void run() {
            if (dataDir == null) {
                return;
            }

            logger.debug("Entering AbortBuildOnFailureRunner thread");
            try {
                // Create and modify events are watched. The loop checks the abort flag before each
                // blocking take(), so an abort set elsewhere ends the loop after the next batch of
                // events.
                try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
                    Path fileDir = Paths.get(dataDir);

                    fileDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

                    // Watch the data directory until the build is aborted
                    while (!isBuildAbortedOnFailure()) {
                        logger.debug("Waiting for WatchService events...");
                        WatchKey key = watchService.take();

                        logger.debug("Processing received WatchService events.");
                        for (WatchEvent<?> watchEvent : key.pollEvents()) {
                            // The event context is a file name relative to the watched directory,
                            // so it is resolved against dataDir.
                            File recentlyModifiedFile = Paths.get(dataDir, watchEvent.context().toString()).toFile();
                            if (recentlyModifiedFile.exists()) {
                                try (FileReader reader = new FileReader(recentlyModifiedFile.getAbsolutePath())) {
                                    synchronized (parser) {
                                        // Each event re-reads the whole file. Because the failure
                                        // set ignores duplicates, names already merged do not
                                        // raise the count again.
                                        recordFailures((JSONObject) parser.parse(reader));
                                    }
                                } catch (ParseException e) {
                                    // read while its writer was still writing it: its modify event reads it whole
                                    continue;
                                }
                            }

                            // The count is checked after every event. On reaching the maximum,
                            // setBuildAbortedOnFailure(true) sets the flag and creates the marker
                            // file that other processes check through
                            // isBuildAbortedOnFailure(true).
                            int maxFailures = options.getMaxFailures();
                            if (getTestFailureCount() >= maxFailures) {
                                logger.debug("AbortBuildOnFailureRunner: Failure count: " + getTestFailureCount() + " reached allowed max failure count: " + maxFailures + ". Skipping tests ...");
                                setBuildAbortedOnFailure(true);
                                logger.debug("Exiting AbortBuildOnFailureRunner thread");
                                return;
                            }
                        }
                        // Resetting the key re-arms it; otherwise the watch service would deliver
                        // no further events for the directory.
                        key.reset();
                    }
                }
            } catch (Exception e) {
                logger.debug("Error in processing File events for abortBuildOnFailure: " + UtilityMethods.getStackTraceAsString(e));
            }
        }

        /**
         * Reads the {"tests":[{"name":...}]} layout written by recordTestFailure(name, true) and
         * adds each name to the shared failure set.
         */
        private void recordFailures(JSONObject testsJson) {
            if (testsJson == null) {
                return;
            }

            for (Object testJson : (JSONArray) testsJson.get("tests")) {
                JSONObject testObj = (JSONObject) testJson;
                String testName = (String) testObj.get("name");

                recordTestFailure(testName);
            }
        }
    }
}
