/*
 * Hooks into TestNG at each stage of a run. alter rewrites each suite before it runs: tests are
 * renamed with a platform suffix, ordered by the orchestration handler when one exists, and then
 * cloned once for every other platform index. Before each invoked method, the platform index and
 * test name are recorded for the current thread so that drivers created during the test pick them
 * up. Results feed the shared TestOrchestrationUtils singleton for retries, build abort and
 * failure counts, and failure texts are stored per platform in the config. When the handler asks
 * for it, the suite finish hands the runners and results back to the handler.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.testng.IAlterSuiteListener;
import org.testng.IAnnotationTransformer;
import org.testng.IConfigurationListener;
import org.testng.IHookCallBack;
import org.testng.IHookable;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.IRetryAnalyzer;
import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.SkipException;
import org.testng.TestRunner;
import org.testng.annotations.ITestAnnotation;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * The SDK's TestNG listener, registered through META-INF/services: runs each test once per platform of
 * browserstack.yml, records per thread the running platform and test for the sessions, and applies the test
 * orchestration options (ordering, retry on failure, abort build on failure).
 */
public class BrowserStackTestNGListener implements IAlterSuiteListener, IInvokedMethodListener, IConfigurationListener,
        ITestListener, ISuiteListener, IAnnotationTransformer, IHookable {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackTestNGListener.class);
    /**
     * Used both as the property name that marks a child JVM and as the XmlTest parameter on cloned
     * tests.
     */
    public static final String PLATFORM_INDEX = "platformIndex";
    private final BrowserStackConfig config = BrowserStackConfig.getInstance();

    private static TestOrchestrationUtils orchestration() {
        return TestOrchestrationUtils.getInstance();
    }

    private static TestNGOrchestrationHandler handler() {
        // Null when the handler is not the TestNG kind, and every caller then skips orchestration.
        return orchestration().getTestOrchestrationHandler() instanceof TestNGOrchestrationHandler
                ? (TestNGOrchestrationHandler) orchestration().getTestOrchestrationHandler() : null;
    }

    /** failures go to the data folder in a child JVM, where the parent's runner counts them across platforms */
    private static boolean inChildJvm() {
        return !UtilityMethods.getPropertyfromEnvOrSystem(PLATFORM_INDEX).isEmpty();
    }

    @Override
    public void alter(List<XmlSuite> suites) {
        if (!UtilityMethods.isBrowserstackEnabled()) {
            return;
        }
        int first = 0;
        // With no platforms, last is 0 and the range is just index 0; with three platforms it is 0
        // to 2.
        int last = config.getPlatforms() == null ? 0 : config.getPlatforms().size() - 1;
        if (inChildJvm()) {
            // a child JVM runs its own platform only
            first = Integer.parseInt(UtilityMethods.getPropertyfromEnvOrSystem(PLATFORM_INDEX));
            last = first;
        }
        TestNGOrchestrationHandler handler = handler();
        if (handler != null) {
            handler.logTestOrderingChecks();
        }
        for (XmlSuite suite : suites) {
            if (config.shouldPatch()) {
                // a clone joins its suite's list: iterate over a copy
                suite.setTests(copies(new ArrayList<>(suite.getTests()), "", first));
            }
            if (handler != null) {
                // Ordering runs after the renaming and before the cloning, so every platform gets
                // the same order.
                orchestration().setOrderingApplied(handler.orchestrate(suite));
            }
            if (config.shouldPatch()) {
                // the other platforms run the first one's tests, as ordered
                List<XmlTest> ordered = new ArrayList<>(suite.getTests());
                List<XmlTest> tests = new ArrayList<>(ordered);
                for (int index = first + 1; index <= last; index++) {
                    // Example with platforms 0 to 2: [A-0, B-0] becomes [A-0, B-0, A-1, B-1, A-2,
                    // B-2], the -0 suffix replaced in each clone.
                    tests.addAll(copies(ordered, "-" + first, index));
                }
                suite.setTests(tests);
                LOGGER.debug("Suite {} runs its tests on platforms {} to {}", suite.getName(), first, last);
            }
        }
    }

    /** each test once more for the platform index, its name's suffix replaced by -index */
    private static List<XmlTest> copies(List<XmlTest> tests, String suffix, int index) {
        List<XmlTest> copies = new ArrayList<>();
        for (XmlTest test : tests) {
            XmlTest copy = (XmlTest) test.clone();
            // The suffix is cut from the end by its length; with an empty suffix the name is kept
            // and -index is added.
            copy.setName(test.getName().substring(0, test.getName().length() - suffix.length()) + "-" + index);
            copy.addParameter(PLATFORM_INDEX, String.valueOf(index));
            copies.add(copy);
        }
        return copies;
    }

    @Override
    public void transform(ITestAnnotation annotation, Class testClass, Constructor testConstructor, Method testMethod) {
        // Every test annotation gets the analyzer when retries are enabled; whether to retry is
        // decided only when a test fails.
        if (config.getTestOrchestrationOptions().retryTestsOnFailureEnabled()) {
            annotation.setRetryAnalyzer(RetryAnalyzer.class);
        }
    }

    /** retries a failed test while the retry count and the build allow it */
    public static class RetryAnalyzer implements IRetryAnalyzer {
        @Override
        public boolean retry(ITestResult result) {
            String threadId = UtilityMethods.getCurrentThreadId().toString();
            // When shouldRetry returns false, TestNG keeps the failure and does not rerun the
            // test.
            if (!orchestration().shouldRetry(threadId)) {
                return false;
            }
            // The failed attempt is counted before TestNG is told to rerun it.
            orchestration().testFailed(threadId, result.getMethod().getQualifiedName(), inChildJvm());
            return true;
        }
    }

    /** once the build is aborted on failure, the remaining tests are skipped without running */
    @Override
    public void run(IHookCallBack callBack, ITestResult result) {
        // TestNG marks a test as skipped when SkipException is thrown before it runs.
        if (orchestration().isBuildAbortedOnFailure(true)) {
            throw new SkipException("Build aborted on failure");
        }
        callBack.runTestMethod(result);
    }

    @Override
    public void onStart(ITestContext context) {
        // The handler works only with TestRunner, so other ITestContext implementations are
        // ignored.
        if (handler() != null && context instanceof TestRunner) {
            handler().processTestRunner((TestRunner) context);
        }
    }

    /** results are kept under the original test name, where the handler merges them */
    @Override
    public void onFinish(ITestContext context) {
        if (handler() != null && handler().testResultsShouldBeProcessed() && context instanceof TestRunner) {
            ((TestRunner) context).setTestName(handler().getXmlTestOriginalName(context.getName()));
        }
    }

    @Override
    public void onFinish(ISuite suite) {
        TestNGOrchestrationHandler handler = handler();
        if (handler == null || !handler.testResultsShouldBeProcessed()) {
            return;
        }
        handler.processTestSuite(suite.getXmlSuite());
        try {
            // Reads the suite's private testRunners field through reflection; if that fails, the
            // error is logged at debug and the results are still processed below.
            Field testRunners = suite.getClass().getDeclaredField("testRunners");
            testRunners.setAccessible(true);
            handler.getFinalTestRunnerList((List<TestRunner>) testRunners.get(suite));
        } catch (Throwable e) {
            LOGGER.debug("Unable to read the suite's test runners: {}", UtilityMethods.getStackTraceAsString(e));
        }
        handler.processTestResult(suite.getResults());
    }

    private static int platformIndex(ITestResult result) {
        // Tests without the parameter, meaning those that were not cloned, fall back to the index
        // already recorded for the thread.
        String index = result.getTestContext().getCurrentXmlTest().getParameter(PLATFORM_INDEX);
        return index == null ? UtilityMethods.getRunningPlatformIndex() : Integer.parseInt(index);
    }

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult result) {
        // Runs before configuration methods too, so a driver created in @BeforeMethod sees the
        // right platform.
        UtilityMethods.setRunningPlatformIndex(platformIndex(result));
        if (method.isTestMethod()) {
            String testName = result.getMethod().getMethodName();
            // Stored per thread, and getBStackOptions uses it as the default sessionName.
            BrowserStackDriverMap.setTestName(UtilityMethods.getCurrentThreadId(), testName);
            TestNgCurrentRemoteWebdriver driver = BrowserStackDriverMap.getTestNGCurrentThreadDriver();
            // a driver made outside any test is named after the first test that runs with it; others keep their test
            if (driver != null && driver.getTestName() == null) {
                driver.setTestName(testName);
            }
            trackTest(HookState.PRE, result);
        }
    }

    /** in CLI mode the modules observe each test's start and end */
    private static void trackTest(HookState hook, ITestResult result) {
        if (!SdkCLI.getInstance().isRunning()) {
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put(TestFrameworkConstants.KEY_TEST_NAME, result.getMethod().getMethodName());
        if (hook == HookState.PRE) {
            // Only the PRE event carries a fresh UUID and the method's groups, so each invocation,
            // including a retry, gets its own id; POST sends just the name.
            data.put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
            data.put("test_tags", new ArrayList<>(Arrays.asList(result.getMethod().getGroups())));
        }
        SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.TEST, hook, data);
    }

    /** a driver made in @BeforeMethod belongs to the test the configuration method runs for */
    @Override
    public void beforeConfiguration(ITestResult result, ITestNGMethod testMethod) {
        // testMethod is null when the configuration method is not tied to one test, and the
        // recorded name is then left as it was.
        if (testMethod != null) {
            BrowserStackDriverMap.setTestName(UtilityMethods.getCurrentThreadId(), testMethod.getMethodName());
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult result) {
        if (method.isTestMethod()) {
            trackTest(HookState.POST, result);
            // Cleared so that a driver created after the test does not take its name.
            BrowserStackDriverMap.setTestName(UtilityMethods.getCurrentThreadId(), null);
        }
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        orchestration().testPassed(UtilityMethods.getCurrentThreadId().toString());
    }

    @Override
    public void onTestFailure(ITestResult result) {
        orchestration().testFailed(UtilityMethods.getCurrentThreadId().toString(), result.getMethod().getQualifiedName(), inChildJvm());
        Map<String, Object> tests = (Map<String, Object>) config.getExceptionDetails()
                .computeIfAbsent(platformIndex(result), index -> new ConcurrentHashMap<String, Object>());
        tests.put(result.getMethod().getQualifiedName(), String.valueOf(result.getThrowable()));
    }
}
