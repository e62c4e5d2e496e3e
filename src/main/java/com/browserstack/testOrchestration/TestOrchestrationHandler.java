/*
 * Decides whether test ordering may run for this session, converts between test class names and
 * file paths, and asks for a reordered file list through either a running SDK CLI or a server
 * split-tests call. The constructor reads the ordering gate once from the shared config singleton,
 * so later config changes are not seen by testOrderingEnabled. reorderTestFiles and
 * setTestOrderingApplied record counts and flags in an instrumentation map, which callers read
 * through getOrderingInstrumentationData. Null input, an empty result or any failure during
 * reordering yields null instead of an exception.
 */
package com.browserstack.testOrchestration;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestOrchestrationHandler {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(TestOrchestrationHandler.class);
    private static final Logger STDOUT_LOGGER = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * The platform path separator, used to turn file paths into dotted names that can be compared
     * with fully qualified class names.
     */
    private static String fileSeparator = System.getProperty("file.separator");
    private BrowserStackConfig config;
    /**
     * A plain HashMap filled as ordering proceeds; the getter returns this same map, so callers
     * see later additions.
     */
    private HashMap<String, Object> orderingInstrumentationData = new HashMap<>();
    private boolean testOrderingApplied = false;
    private boolean orderingEnabled;

    public TestOrchestrationHandler() {
        this.config = BrowserStackConfig.getInstance();

        // All four conditions must hold. For example, ordering switched on in the options with a
        // null build name gives false.
        this.orderingEnabled =
                this.config.isTestOpsSession()
                        && this.config.getTestOrchestrationOptions().testOrderingEnabled()
                        && this.config.getProjectName() != null
                        && this.config.getBuildName() != null;
    }

    /**
     * Check if all conditions for test ordering are met
     * @return if all satisfied then true else false
     */
    public boolean testOrderingEnabled() {
        // Both the cached gate and the framework check must pass; since the framework check
        // returns true here, the result equals orderingEnabled.
        if (!this.orderingEnabled || !isFrameworkVersionSupportedForTestOrdering()) {
            return false;
        }

        return true;
    }

    /**
     * Check if automation framework version is compatible for test ordering
     * @return if supported then true else false
     */
    public boolean isFrameworkVersionSupportedForTestOrdering() {
        // Returns true unconditionally; the method is public and non-final, so a subclass can
        // override it.
        return true;
    }

    protected boolean shouldLogTestOrderingChecks() {
        // True only when the user asked for ordering but a gate blocked it, so the diagnostics are
        // printed only in that case.
        if (!testOrderingEnabled() && this.config.getTestOrchestrationOptions().testOrderingEnabled()) {
            return true;
        }
        return false;
    }

    public void logTestOrderingChecks() {
        if (!shouldLogTestOrderingChecks()) {
            return;
        }

        // Each failed condition is logged on its own, to both the class logger and stdout, so both
        // messages can appear in one call.
        if (this.config.getBuildName() == null || this.config.getProjectName() == null) {
            LOGGER.info("Test Reordering can't work as buildName or projectName is null. Please set a non-null value.");
            STDOUT_LOGGER.info("Test Reordering can't work as buildName or projectName is null. Please set a non-null value.");
        }

        if (!this.config.isTestOpsSession()) {
            LOGGER.info("Test Reordering can't work as testObservability is disabled. Please enable it from browserstack.yml file.");
            STDOUT_LOGGER.info("Test Reordering can't work as testObservability is disabled. Please enable it from browserstack.yml file.");
        }
    }

    public boolean isTestOrderingApplied() {
        return testOrderingApplied;
    }

    public void setTestOrderingApplied(boolean testOrderingApplied) {
        this.testOrderingApplied = testOrderingApplied;
        // Also stores the flag under "applied", so the instrumentation map always holds the latest
        // value.
        addToOrderingInstrumentationData("applied", testOrderingApplied);
    }

    public List<String> getTestFilesFromTestClasses(List<String> testClassNames) {
        if (testClassNames == null) {
            return null;
        }

        // Builds one path per class name, in input order, using UtilityMethods for each
        // conversion.
        List<String> testFiles = new ArrayList<>();
        testClassNames.forEach(testClassName -> {
            testFiles.add(UtilityMethods.getFilePathFromClassName(testClassName));
        });

        return testFiles;
    }

    public List<String> getTestClassesFromTestFiles(List<String> testFiles, List<String> testClassNames) {
        if (testFiles == null || testClassNames == null) {
            return null;
        }
        List<String> testClasses = new ArrayList<>();
        // For each file the separators become dots, and every class name whose dotted form plus
        // the file's extension ends the path is collected. For example,
        // "src/test/com/a/LoginTest.java" becomes "src.test.com.a.LoginTest.java", which matches
        // "com.a.LoginTest". The output follows file order, and files with no match contribute
        // nothing.
        testFiles.forEach(testFile -> {
            String fileExtension = Files.getFileExtension(testFile);
            String normalizedPath = testFile.replace(fileSeparator, ".");
            for (String testClassName : testClassNames) {
                if (normalizedPath.endsWith(testClassName+"."+fileExtension)) {
                    testClasses.add(testClassName);
                }
            }
        });

        return testClasses;
    }

    public List<String> reorderTestFiles(List<String> testFiles) {
        if (testFiles == null) {
            return null;
        }

        try {
            TestOrderingServerHandler serverHandler = new TestOrderingServerHandler();
            List<String> testFileOrderedList = null;
            // A running CLI is asked first. Otherwise the server split-tests request is used, and
            // a null raw response ends the call early.
            if (SdkCLI.getInstance().isRunning()) {
                testFileOrderedList = SdkCLI.getInstance().testOrchestrationSession(testFiles, this.config.getTestOrchestrationOptions().getTestOrderingName());
            } else {
                JSONObject splitTestsResponseRaw = serverHandler.splitTests(testFiles, this.config.getTestOrchestrationOptions().getTestOrderingName());

                if (splitTestsResponseRaw == null) {
                    return null;
                }
                testFileOrderedList = serverHandler.getOrderedTestFiles(splitTestsResponseRaw);
            }

            // An empty list is treated the same as a failure. Instrumentation below is recorded
            // only on success.
            if (testFileOrderedList == null || testFileOrderedList.isEmpty()) {
                return null;
            }

            addToOrderingInstrumentationData("uploadedTestFilesCount", testFiles.size());
            // A non-numeric env value makes parseInt throw; the catch below turns that into a null
            // result. The defaults are node 0 of 1.
            addToOrderingInstrumentationData("nodeIndex", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_NODE_INDEX", "0")));
            addToOrderingInstrumentationData("totalNodes", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_TOTAL_NODE_COUNT", "1")));
            addToOrderingInstrumentationData("downloadedTestFilesCount", testFileOrderedList.size());
            addToOrderingInstrumentationData("splitTestsAPICallCount", serverHandler.getSplitTestsAPICallCount());

            return testFileOrderedList;
        } catch (Exception exception) {
            LOGGER.debug("[reorderTestFiles] Error in ordering test classes: {}", UtilityMethods.getStackTraceAsString(exception));
            return null;
        }
    }

    public void addToOrderingInstrumentationData(String key, Object value) {
        this.orderingInstrumentationData.put(key, value);
    }

    public Map<String, Object> getOrderingInstrumentationData() {
        return this.orderingInstrumentationData;
    }

    public void updateBuildIdentifier() {
        // Unlike reorderTestFiles, a non-numeric node count throws out of this method uncaught.
        int totalNodeCount = Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_TOTAL_NODE_COUNT", "1"));
        String splittedBuildIdentifier = null;

        // The identifier is replaced only when a run identifier is set and more than one node
        // runs. For example, a total of 3 with an identifier set replaces it, while a total of 1
        // leaves it unchanged.
        if ((splittedBuildIdentifier = UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_BUILD_RUN_IDENTIFIER", null)) != null && totalNodeCount > 1) {
            LOGGER.debug("[orchestrate] Setting buildIdentifier to buildRunIdentifier: " + splittedBuildIdentifier);
            this.config.setBuildIdentifier(splittedBuildIdentifier);
        }
    }
}
