/*
 * Reorders a TestNG suite by an externally supplied order of test classes, then stitches the split
 * results back together after the run. orchestrate gathers the suite's class names, passes them
 * through the inherited file-ordering helpers, and then takes one of two paths. It can reindex
 * classes inside the existing XmlTests, or it can replace the suite's tests with one cloned
 * XmlTest per class, named with a "-browserstack:<class>" tag. The onlyTestClassesReordered flag
 * it sets gates every later processing method through testResultsShouldBeProcessed. The runners,
 * keyed by tagged name, are later grouped by the untagged name and their results merged, so
 * orchestrate must run before these processing methods.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOrchestration.TestOrchestrationHandler;
import com.browserstack.testOrchestration.TestOrchestrationOptions;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.testng.ISuiteResult;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.TestRunner;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;
import org.testng.internal.TestResult;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * Holds per-instance state: the flag chosen by orchestrate and the runner and suite-result maps
 * filled during the run, so the same instance must serve both ordering and result processing.
 */
public class TestNGOrchestrationHandler extends TestOrchestrationHandler {
  private static final Logger LOGGER = BrowserstackLoggerFactory.
      getLogger(TestNGOrchestrationHandler.class);
  private static final Logger STDOUT_LOGGER = BrowserstackLoggerFactory.
      getLogger("stdoutPrinter");
  /**
   * Taken from the configuration singleton once in the constructor; the options field may be null,
   * which getXmlTestTempName checks for.
   */
  private BrowserStackConfig browserStackConfig;
  private TestOrchestrationOptions testOrchestrationOptions;
  // Only if this is set to false, TestResults must be processed
  private boolean onlyTestClassesReordered = false;

  /**
   * Keyed by the untagged XmlTest name; it keeps suite results across calls to processTestResult
   * so each call can put them back into the caller's map.
   */
  private ConcurrentHashMap<String, ISuiteResult> suiteResults = new ConcurrentHashMap<>();

  /**
   * Keyed by the tagged name from getXmlTestTempName; processTestRunner keeps only the first
   * runner seen for each key.
   */
  private ConcurrentHashMap<String, TestRunner> testRunners = new ConcurrentHashMap<>();

  public TestNGOrchestrationHandler() {
    browserStackConfig = BrowserStackConfig.getInstance();
    this.testOrchestrationOptions = browserStackConfig.getTestOrchestrationOptions();
  }

  @Override
  public boolean isFrameworkVersionSupportedForTestOrdering() {
    // Compares the configured TestNG version against "7.0.0" with the shared version utility;
    // logTestOrderingChecks reports the requirement as 7.0.0 or newer.
    return UtilityMethods.isComparableVersionLarge(browserStackConfig.getTestNGVersion(),
        "7.0.0");
  }

  @Override
  public void logTestOrderingChecks() {
    // The inherited checks and the version warning run only when the inherited
    // shouldLogTestOrderingChecks allows it. The warning goes to both the debug logger and stdout.
    if (!shouldLogTestOrderingChecks()) {
      return;
    }
    super.logTestOrderingChecks();
    if (!isFrameworkVersionSupportedForTestOrdering()) {
      LOGGER.info("Test Reordering can't work as it needs TestNG version >= "
          + "7.0.0"
          + ". " + "Please upgrade your TestNG version."
      );
      STDOUT_LOGGER.info("Test Reordering can't work as it needs TestNG version >= "
          + "7.0.0"
          + ". " + "Please upgrade your TestNG version."
      );
    }
  }

  /**
   * All three must hold. The flag is set only by orchestrate when it falls back to reindexing
   * classes, and then there are no split XmlTests to merge, so every merging method returns early.
   */
  public boolean testResultsShouldBeProcessed() {
    return testOrderingEnabled()
        && isTestOrderingApplied()
        && !onlyTestClassesReordered;
  }

  /**
   * Loads each declared listener by class name and inspects only the interfaces the listener class
   * declares itself, so an ITestListener inherited through a superclass is not matched. Any
   * exception, such as an unknown class name, is logged and yields false.
   */
  private static boolean isITestListenerPresent(final XmlSuite suite) {
    try {
      List<String> listeners = suite.getListeners();
      for (String listener : listeners) {
        Class<?> clazz = Class.forName(listener);
        for (Class<?> ifc: clazz.getInterfaces()) {
          if (ifc.equals(ITestListener.class)) {
            LOGGER.debug("ITestListener present for the given test suite");
            return true;
          }
        }
      }
    } catch (Exception ex) {
      LOGGER.debug("[isITestListenerPresent] Exception in checking listeners for test suite: "
          + UtilityMethods.getStackTraceAsString(ex));
    }
    return false;
  }

  private static boolean isTestConfigurationMethod(final Method testConfigurationMethod) {
    try {
      if (testConfigurationMethod == null) {
        return false;
      }
      if (testConfigurationMethod.getAnnotation(BeforeTest.class) != null
          || testConfigurationMethod.getAnnotation(AfterTest.class) != null) {
        LOGGER.debug("Test level hook present for the method: "
            + testConfigurationMethod.getName());
        return true;
      }
    } catch (Exception ex) {
      LOGGER.debug("[isTestConfigurationMethod] Exception in checking test level hook: "
          + UtilityMethods.getStackTraceAsString(ex));
      return false;
    }
    return false;
  }

  private static boolean isGroupDependentTestMethod(final Method testMethod) {
    try {
      if (testMethod == null) {
        return false;
      }
      if ((testMethod.getAnnotation(Test.class) != null)
          && testMethod.getAnnotation(Test.class).dependsOnGroups().length > 0) {
        LOGGER.debug("Test method: "
            + testMethod.getName()
            + " is dependent on group(s).");
        return true;
      }
    } catch (Exception ex) {
      LOGGER.debug("[isGroupDependentTestMethod] Exception in checking dependent group for test method: "
          + UtilityMethods.getStackTraceAsString(ex));
      return false;
    }
    return false;
  }

  /**
   * Returns true at the first reason found: first a listener, then, for each public method that
   * getMethods returns (inherited ones included), a test-level hook or a group dependency. true
   * means orchestrate only reindexes classes instead of splitting tests.
   */
  public boolean onlyTestClassesToBeReordered(final XmlSuite suite) {
    if (isITestListenerPresent(suite)) {
      LOGGER.info("Test Reordering will not work as expected due to the presence "
          + "of ITestListener implementation.");
      STDOUT_LOGGER.info("Test Reordering will not work as expected due to the presence "
          + "of ITestListener implementation.");
      return true;
    }
    List<XmlTest> tests = suite.getTests();
    for (XmlTest testElement : tests) {
      List<XmlClass> classes = testElement.getClasses();
      for (XmlClass className : classes) {
        Method[] testMethods = className.getSupportClass().getMethods();
        for (Method testMethod : testMethods) {
          if (isTestConfigurationMethod(testMethod)) {
            LOGGER.info("Test Reordering will not work as expected due to the presence "
                + "of configuration methods like BeforeTest/AfterTest.");
            STDOUT_LOGGER.info("Test Reordering will not work as expected due to the presence "
                + "of configuration methods like BeforeTest/AfterTest.");
            return true;
          }
          if (isGroupDependentTestMethod(testMethod)) {
            LOGGER.info("Test Reordering will not work as expected due to the presence of "
                + "dependent tests.");
            STDOUT_LOGGER.info("Test Reordering will not work as expected due to the presence of "
                + "dependent tests.");
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Tags a test name with its first class. For example, with automation disabled, "Regression"
   * holding com.x.LoginTest becomes "Regression-browserstack:com.x.LoginTest". With automation
   * enabled, the tag goes before the last "-" segment: "Regression-Chrome" becomes
   * "Regression-browserstack:com.x.LoginTest-Chrome". The name is returned unchanged if there is
   * no "-", no class, ordering is off, or an exception occurs.
   */
  public String getXmlTestTempName(final XmlTest xmlTest) {
    try {
      if (testOrchestrationOptions == null
          || !testOrchestrationOptions.testOrderingEnabled()) {
        return xmlTest.getName();
      }
      String xmlTestTempName = xmlTest.getName();
      if (xmlTest.getClasses().isEmpty()) {
        return xmlTestTempName;
      }
      if (!browserStackConfig.isBStackAutomationEnabled()) {
        return xmlTestTempName + "-browserstack:" + xmlTest.getClasses().get(0).getName();
      }
      // The last "-" segment is treated as a suffix that must stay at the end, which is why the
      // tag is spliced in before it instead of appended.
      String[] xmlTestTempNameParts = xmlTestTempName.split("-");
      if (xmlTestTempNameParts.length < 2) {
        return xmlTestTempName;
      }
      return xmlTestTempName.replace("-" + xmlTestTempNameParts[xmlTestTempNameParts.length - 1],
          "-browserstack:" + xmlTest.getClasses().get(0).getName()
          + "-" + xmlTestTempNameParts[xmlTestTempNameParts.length - 1]);
    } catch (Exception ex) {
      LOGGER.debug("[getXmlTestTempName] Error in getting tmp test name for test orchestration: "
          + UtilityMethods.getStackTraceAsString(ex));
      return xmlTest.getName();
    }
  }

  /**
   * Reverses getXmlTestTempName. With automation enabled,
   * "Regression-browserstack:com.x.LoginTest-Chrome" splits into three parts. The part at length-2
   * holds "browserstack:", and removing "-browserstack:com.x.LoginTest" leaves
   * "Regression-Chrome". With automation disabled, the last part is checked instead. Names without
   * the tag, and any name when processing is inactive, come back unchanged.
   */
  public String getXmlTestOriginalName(final String xmlTestName) {
    try {
      if (!testResultsShouldBeProcessed()) {
        return xmlTestName;
      }
      String xmlTestOriginalName = xmlTestName;
      if (xmlTestName.contains("-browserstack:")) {
        String[] xmlTestNameParts = xmlTestName.split("-");
        int indexOfParts = 2;
        if (!browserStackConfig.isBStackAutomationEnabled()) {
          indexOfParts = 1;
        }
        if (xmlTestNameParts.length >= indexOfParts
            && xmlTestNameParts[xmlTestNameParts.length - indexOfParts].contains("browserstack:")) {
          xmlTestOriginalName = xmlTestName.replace("-" + xmlTestNameParts[
              xmlTestNameParts.length - indexOfParts], "");
        }
      }
      return xmlTestOriginalName;
    } catch (Exception ex) {
      LOGGER.debug("[getXmlTestOriginalName] Error in original name for xmlTest: "
          + UtilityMethods.getStackTraceAsString(ex));
      return xmlTestName;
    }
  }

  /**
   * Drops from every XmlTest the classes absent from the ordered list. Removals are collected
   * first and applied afterwards, because removing from a list during its for-each loop would
   * throw ConcurrentModificationException.
   */
  private static void removeUnorderedClasses(final XmlSuite suite, final List<String> classes) {
    List<XmlTest> tests = suite.getTests();
    for (XmlTest testElement : tests) {
      ArrayList<XmlClass> elementsToRemove = new ArrayList<XmlClass>();
      for (XmlClass classElement : testElement.getClasses()) {
        if (!classes.contains(classElement.getName())) {
          elementsToRemove.add(classElement);
        }
      }
      for (XmlClass className: elementsToRemove) {
        testElement.getClasses().remove(className);
      }
    }
  }

  /**
   * Sets each class's index to its position in the ordered list. For example, with order [B, A],
   * every B element gets index 0 and A gets 1, in whichever XmlTest it appears. The XmlTest list
   * itself is left untouched.
   */
  private static void reorderTestClasses(final XmlSuite suite, final List<String> classes) {
    LOGGER.debug("[reorderTestClasses] Ordering only the test classes within the tests");
    // Incremented once per ordered name even when no class matches, so indexes follow list
    // positions exactly.
    int sequenceIncrementer = 0;
    for (String orderedTest: classes) {
      List<XmlTest> tests = suite.getTests();
      for (XmlTest testElement : tests) {
        List<XmlClass> classesList = testElement.getClasses();
        for (XmlClass className : classesList) {
          if (orderedTest.equals(className.getName())) {
            className.setIndex(sequenceIncrementer);
          }
        }
      }
      sequenceIncrementer++;
    }
  }

  /**
   * Rebuilds the suite's tests as one cloned XmlTest per ordered class, in list order. Each clone
   * comes from the first XmlTest that contains the class. Ordered names found in no XmlTest
   * produce no entry.
   */
  private void reorderTests(final XmlSuite suite, final List<String> classes) {
    List<XmlTest> tests = new ArrayList<>();
    for (String className: classes) {
      boolean valueFound = false;
      List<XmlTest> testElements = suite.getTests();
      for (XmlTest testElement: testElements) {
        List<XmlClass> classElements = testElement.getClasses();
        for (XmlClass classElement: classElements) {
          if (!className.equals(classElement.getName())) {
            continue;
          }
          XmlTest tmpXmlTest =  (XmlTest) testElement.clone();

          List<XmlClass> tmpXmlClassList = new ArrayList<XmlClass>();
          tmpXmlClassList.add(classElement);

          // Classes must be set before the name, because getXmlTestTempName reads the first class
          // of this clone to build the tag.
          tmpXmlTest.setClasses(tmpXmlClassList);
          tmpXmlTest.setMethodSelectors(testElement.getMethodSelectors());
          // getAllParameters is copied onto the clone, along with the method selectors, so each
          // single-class test keeps the parameters and selectors of the test it came from.
          tmpXmlTest.setParameters(testElement.getAllParameters());
          tmpXmlTest.setName(getXmlTestTempName(tmpXmlTest));

          tests.add(tmpXmlTest);
          valueFound = true;
          break;
        }
        // Leaves the outer loop too, so a class listed in several XmlTests is cloned only once.
        if (valueFound) {
          break;
        }
      }
    }
    // Replaces the whole test list; the original XmlTests survive only through their clones.
    suite.setTests(tests);
    LOGGER.debug("[reorderTests] Ordering tests based on the received order");
  }

  /**
   * Returns true only after the suite has been changed. It returns false when ordering is
   * disabled, when the ordered list is null, or on any exception, and then leaves the flag false.
   * "enabled" is recorded before the check so instrumentation gets it either way.
   */
  public Boolean orchestrate(XmlSuite suite) {
    try {
      addToOrderingInstrumentationData("enabled", testOrderingEnabled());
      if (!testOrderingEnabled()) {
        return false;
      }
      long start = System.currentTimeMillis();

      LOGGER.debug("[orchestrate] Test ordering enabled. Ordering tests");

      // Get file paths from testClasses
      List<String> classes = new ArrayList<>();
      // Names are gathered across every XmlTest in suite order; a class listed in two tests
      // appears twice.
      suite.getTests().forEach(
          testElement -> testElement.getClasses().forEach(className -> classes.add(className.getName()))
      );
      List<String> testFiles = getTestFilesFromTestClasses(classes);

      // Get ordered test/ files/ class
      List <String> orderedTestFiles = reorderTestFiles(testFiles);
      List<String> orderedClasses = getTestClassesFromTestFiles(orderedTestFiles, classes);

      // A null ordering leaves the suite exactly as configured.
      if (orderedClasses == null) {
        LOGGER.debug("[orchestrate] Received null response for ordered test classes. "
            + "Not ordering test classes.");
        return false;
      }
      // Remove non-ordered test classes from the test-case in suite
      removeUnorderedClasses(suite, orderedClasses);

      // Check if Test orchestration can be processed
      if (onlyTestClassesToBeReordered(suite)) {
        // Fallback path: positions change only through class indexes, and test names stay
        // untagged.
        reorderTestClasses(suite, orderedClasses);
        // Disables all later merging, because no split tests exist to recombine.
        this.onlyTestClassesReordered = true;
        addToOrderingInstrumentationData("onlyReorderedTestClasses", true);
      } else {
        // Split path: test names now carry the tag that the processing methods later strip.
        reorderTests(suite, orderedClasses);
      }

      long finish = System.currentTimeMillis();
      addToOrderingInstrumentationData("timeTakenToApply", finish - start);
      // Timing is recorded before the inherited build-identifier update, so it covers only the
      // ordering work.
      updateBuildIdentifier();
      return true;
    } catch (Exception ex) {
      LOGGER.debug("[orchestrate] Exception in handling test orchestration for suite: "
          + UtilityMethods.getStackTraceAsString(ex));
      return false;
    }
  }

  /**
   * Locks on the suite and folds XmlTests with identical names into one, keeping the first as a
   * clone and appending the other tests' classes. XmlClass equality prevents duplicates. The
   * rebuilt list comes from ConcurrentHashMap values, whose iteration order is not insertion
   * order.
   */
  public void processTestSuite(final XmlSuite suite) {
    synchronized (suite) {
      try {
        if (!testResultsShouldBeProcessed()) {
          return;
        }
        LOGGER.debug("[processTestSuite] Merging tests for test orchestration");
        ConcurrentHashMap<String, XmlTest> tmpTests = new ConcurrentHashMap<>();
        List<XmlTest> tests = suite.getTests();
        int testNgTestSize = tests.size();
        for (int idx = 0; idx < testNgTestSize; idx++) {
          XmlTest testElement = tests.get(idx);
          String xmlTestTempName = testElement.getName();
          if (tmpTests.containsKey(xmlTestTempName)) {
            ArrayList<XmlClass> xmlTestClassList = new ArrayList<>();
            for (XmlClass tmpClassElement : tmpTests.get(xmlTestTempName).getClasses()) {
              if (!xmlTestClassList.contains(tmpClassElement)) {
                xmlTestClassList.add(tmpClassElement);
              }
            }
            for (XmlClass classElement : testElement.getClasses()) {
              if (!xmlTestClassList.contains(classElement)) {
                xmlTestClassList.add(classElement);
              }
            }
            tmpTests.get(xmlTestTempName).setClasses(xmlTestClassList);
          } else {
            XmlTest tmpXmlTest = (XmlTest) testElement.clone();
            tmpXmlTest.setName(xmlTestTempName);
            tmpXmlTest.setClasses(testElement.getClasses());
            tmpXmlTest.setMethodSelectors(testElement.getMethodSelectors());
            tmpTests.put(xmlTestTempName, tmpXmlTest);
          }
        }
        suite.setTests(new ArrayList<>(tmpTests.values()));
      } catch (Exception ex) {
        LOGGER.debug("[processTestSuite] Error in processing test orchestration suite test results: "
            + UtilityMethods.getStackTraceAsString(ex));
      }
    }
  }

  /**
   * Copies results from tmpTestRunner into testRunner only when the two runner names are equal.
   * For passed, failed, within-success-percentage and skipped tests, a method that the target
   * already lists is skipped entirely, so it is not added twice. Exceptions are only logged.
   */
  public void mergeTestRunners(final TestRunner tmpTestRunner, final TestRunner testRunner) {
    try {
      if (!testResultsShouldBeProcessed()) {
        return;
      }
      if (!tmpTestRunner.getName().equals(testRunner.getName())) {
        return;
      }
      // Iterate over a set of test methods
      for (ITestNGMethod testMethod : tmpTestRunner.getPassedTests().getAllMethods()) {
        // For each Test methods, iterate over the set of ITestResult, unless the method is merged already
        boolean merged = testRunner.getPassedTests().getAllMethods().contains(testMethod);
        for (Object passedTest : tmpTestRunner.getPassedTests()
            .getResults(testMethod).toArray()) {
          if (!merged) {
            testRunner.addPassedTest(testMethod, (ITestResult) passedTest);
          }
        }
      }
      for (ITestNGMethod testMethod : tmpTestRunner.getFailedTests().getAllMethods()) {
        boolean merged = testRunner.getFailedTests().getAllMethods().contains(testMethod);
        for (Object failedTest : tmpTestRunner.getFailedTests()
            .getResults(testMethod).toArray()) {
          if (!merged) {
            testRunner.addFailedTest(testMethod, (ITestResult) failedTest);
          }
        }
      }
      for (ITestNGMethod testMethod : tmpTestRunner.getFailedButWithinSuccessPercentageTests()
          .getAllMethods()) {
        boolean merged = testRunner.getFailedButWithinSuccessPercentageTests()
            .getAllMethods().contains(testMethod);
        for (Object failedWithinSuccessRateTest
            : tmpTestRunner.getFailedButWithinSuccessPercentageTests()
            .getResults(testMethod).toArray()) {
          if (!merged) {
            testRunner.addFailedButWithinSuccessPercentageTest(testMethod,
                (ITestResult) failedWithinSuccessRateTest);
          }
        }
      }
      for (ITestNGMethod testMethod : tmpTestRunner.getSkippedTests().getAllMethods()) {
        boolean merged = testRunner.getSkippedTests().getAllMethods().contains(testMethod);
        for (Object skippedTest : tmpTestRunner.getSkippedTests().getResults(testMethod)
            .toArray()) {
          if (!merged) {
            testRunner.addSkippedTest(testMethod, (ITestResult) skippedTest);
          }
        }
      }
      // Configuration results are merged only when the version check against "7.4.0" passes. They
      // are appended without the already-merged check used for test results above.
      if (UtilityMethods.isComparableVersionLarge(BrowserStackConfig.getInstance()
          .getTestNGVersion(), "7.4.0")) {
        for (ITestNGMethod testMethod
            : tmpTestRunner.getConfigurationsScheduledForInvocation().getAllMethods()) {
          for (Object configurationScheduledForInvocation
              : tmpTestRunner.getConfigurationsScheduledForInvocation()
              .getResults(testMethod).toArray()) {
            // The cast to TestResult means any other ITestResult implementation throws, and the
            // surrounding catch stops the rest of the merge.
            testRunner.getConfigurationsScheduledForInvocation()
                .addResult((TestResult) configurationScheduledForInvocation);
          }
        }
        for (ITestNGMethod testMethod
            : tmpTestRunner.getPassedConfigurations().getAllMethods()) {
          for (Object passedConfiguration: tmpTestRunner.getPassedConfigurations()
              .getResults(testMethod).toArray()) {
            testRunner.getPassedConfigurations().addResult((TestResult) passedConfiguration);
          }
        }
        for (ITestNGMethod testMethod
            : tmpTestRunner.getFailedConfigurations().getAllMethods()) {
          for (Object failedConfiguration: tmpTestRunner.getFailedConfigurations()
              .getResults(testMethod).toArray()) {
            testRunner.getFailedConfigurations().addResult((TestResult) failedConfiguration);
          }
        }
        for (ITestNGMethod testMethod
            : tmpTestRunner.getSkippedConfigurations().getAllMethods()) {
          for (Object skippedConfiguration: tmpTestRunner.getSkippedConfigurations()
              .getResults(testMethod).toArray()) {
            testRunner.getSkippedConfigurations().addResult((TestResult) skippedConfiguration);
          }
        }
      }
    } catch (Exception ex) {
      LOGGER.debug("[mergeTestRunners] Error in merging test runners for test orchestration: "
          + UtilityMethods.getStackTraceAsString(ex));
    }
  }

  /**
   * Records the runner under the tag that getXmlTestTempName computes for its XmlTest. A later
   * runner that produces the same key is ignored, so the first one registered is the one merged.
   */
  public void processTestRunner(final TestRunner testRunner) {
    try {
      if (!testResultsShouldBeProcessed()) {
        return;
      }
      String xmlTestName = getXmlTestTempName(testRunner.getTest());
      if (testRunners.containsKey(xmlTestName)) {
        return;
      }
      testRunners.put(xmlTestName, testRunner);
    } catch (Exception ex) {
      LOGGER.debug("[processTestRunner] Exception in processing test runner:"
          + UtilityMethods.getStackTraceAsString(ex));
    }
  }

  /**
   * Groups the stored runners by untagged name. The first runner in each group becomes the target,
   * and the others are merged into it through mergeTestRunners. The caller's list is then refilled
   * with one runner per original test, in HashMap order.
   */
  public void getFinalTestRunnerList(List<TestRunner> runnerList) {
    try {
      if (!testResultsShouldBeProcessed()) {
        return;
      }

      LOGGER.debug("[getFinalTestRunnerList] Processing test runner list");

      HashMap<String, TestRunner> testRunnerMap = new HashMap<>();
      for (String testName: testRunners.keySet()) {
        String originalXmlTestName = getXmlTestOriginalName(testName);
        if (testRunnerMap.containsKey(originalXmlTestName)) {
          TestRunner testRunner = testRunnerMap.get(originalXmlTestName);
          mergeTestRunners(testRunners.get(testName), testRunner);
        } else {
          testRunnerMap.put(originalXmlTestName, testRunners.get(testName));
        }
      }
      // Removing all of the list's own elements empties it in place, so the caller's existing
      // reference sees the merged runners.
      runnerList.removeAll(runnerList);
      runnerList.addAll(testRunnerMap.values());
    } catch (Exception ex) {
      LOGGER.debug("[getFinalTestRunnerList] Exception in getting final test runner list:"
          + UtilityMethods.getStackTraceAsString(ex));
    }
  }

  /**
   * Locks on the caller's results map. For each stored runner, it merges into the context already
   * remembered for the untagged name, or else into the matching entry in results, which it then
   * remembers. Runners whose untagged name matches neither are skipped.
   */
  public void processTestResult(Map<String, ISuiteResult> results) {
    synchronized (results) {
      try {
        if (!testResultsShouldBeProcessed()) {
          return;
        }
        LOGGER.debug("[processTestResult] Processing test result");
        for (String testName: testRunners.keySet()) {
          String originalXmlTestName = getXmlTestOriginalName(testName);
          if (suiteResults.containsKey(originalXmlTestName)) {
            // The test context is cast to TestRunner; a context of another type throws, and the
            // catch ends processing for this call.
            TestRunner testRunner = (TestRunner) suiteResults.get(originalXmlTestName).getTestContext();
            mergeTestRunners(testRunners.get(testName), testRunner);
          } else if (results.get(originalXmlTestName) != null) {
            TestRunner testRunner = (TestRunner) results.get(originalXmlTestName).getTestContext();
            mergeTestRunners(testRunners.get(testName), testRunner);
            suiteResults.put(originalXmlTestName, results.get(originalXmlTestName));
          }
        }
        // Writes every remembered suite result back, so results gathered in earlier calls are
        // present again under their untagged names.
        for(String testName: suiteResults.keySet()) {
          results.put(testName, suiteResults.get(testName));
        }
      } catch (Exception ex) {
        LOGGER.debug("[processTestResult] Exception in processing test results:"
            + UtilityMethods.getStackTraceAsString(ex));
      }
    }
  }
}
