package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.testng.IAlterSuiteListener;
import org.testng.IConfigurationListener;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * The SDK's TestNG listener, registered through META-INF/services: runs each test once per platform of
 * browserstack.yml and records per thread the running platform and test for the sessions.
 */
public class BrowserStackTestNGListener implements IAlterSuiteListener, IInvokedMethodListener, IConfigurationListener,
        ITestListener {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackTestNGListener.class);
    public static final String PLATFORM_INDEX = "platformIndex";
    private final BrowserStackConfig config = BrowserStackConfig.getInstance();

    @Override
    public void alter(List<XmlSuite> suites) {
        if (!config.shouldPatch()) {
            return;
        }
        int platforms = config.getPlatforms() == null ? 1 : config.getPlatforms().size();
        for (XmlSuite suite : suites) {
            List<XmlTest> copies = new ArrayList<>();
            // a clone joins its suite's list: iterate over a copy
            for (XmlTest test : new ArrayList<>(suite.getTests())) {
                for (int index = 0; index < platforms; index++) {
                    XmlTest copy = (XmlTest) test.clone();
                    copy.setName(test.getName() + "-" + index);
                    copy.addParameter(PLATFORM_INDEX, String.valueOf(index));
                    copies.add(copy);
                }
            }
            suite.setTests(copies);
            LOGGER.debug("Suite {} runs its tests on {} platform(s)", suite.getName(), platforms);
        }
    }

    private static int platformIndex(ITestResult result) {
        String index = result.getTestContext().getCurrentXmlTest().getParameter(PLATFORM_INDEX);
        return index == null ? UtilityMethods.getRunningPlatformIndex() : Integer.parseInt(index);
    }

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult result) {
        UtilityMethods.setRunningPlatformIndex(platformIndex(result));
        if (method.isTestMethod()) {
            String testName = result.getMethod().getMethodName();
            BrowserStackDriverMap.setTestName(UtilityMethods.getCurrentThreadId(), testName);
            TestNgCurrentRemoteWebdriver driver = BrowserStackDriverMap.getTestNGCurrentThreadDriver();
            if (driver != null) {
                driver.setTestName(testName);
            }
        }
    }

    /** a driver made in @BeforeMethod belongs to the test the configuration method runs for */
    @Override
    public void beforeConfiguration(ITestResult result, ITestNGMethod testMethod) {
        if (testMethod != null) {
            BrowserStackDriverMap.setTestName(UtilityMethods.getCurrentThreadId(), testMethod.getMethodName());
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult result) {
        if (method.isTestMethod()) {
            BrowserStackDriverMap.setTestName(UtilityMethods.getCurrentThreadId(), null);
        }
    }

    @Override
    public void onTestFailure(ITestResult result) {
        Map<String, Object> tests = (Map<String, Object>) config.getExceptionDetails()
                .computeIfAbsent(platformIndex(result), index -> new HashMap<String, Object>());
        tests.put(result.getMethod().getQualifiedName(), String.valueOf(result.getThrowable()));
    }
}
