/*
 * Hooks Selenium RemoteWebDriver creation. getBeforeInitPatches emits Java source fragments that
 * call beforeDriverInit with the command executor ($1) and the capabilities ($2), then assign the
 * returned capabilities back to $2. afterDriverInit and beforeDriverConstructor record per-thread
 * driver and SDK status in BrowserStackDriverMap. When SdkCLI reports it is running, both init
 * hooks hand the work to its automation framework as CREATE events (PRE with executor and caps,
 * POST with the driver) and skip the local logic. Otherwise beforeDriverInit stores a
 * version-specific helper in the static capsUtils, copies the caps and adds SDK capabilities; the
 * per-thread SDK status written there is read and cleared in afterDriverInit.
 */
package com.browserstack.selenium;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.instrumentation.Instrumentation;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SeleniumHandler {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(SeleniumHandler.class);
    /**
     * One shared config instance is read by every hook, so the version and feature flags it
     * returns decide which branches run for all threads.
     */
    private static final BrowserStackConfig config = BrowserStackConfig.getInstance();

    /**
     * Starts null and is only assigned in beforeDriverInit, so copyCapabilities, setBStackOptions
     * and addBstackCapabilities depend on that call having happened first; each call overwrites it
     * for every thread.
     */
    private static SeleniumInterface capsUtils;

    /**
     * Used only when SdkCLI is running: the CLI framework sees the executor and caps in a
     * CREATE/PRE event and may then supply replacement caps through getDriverCaps.
     */
    public static DriverInitCaps getFinalDriverCaps(CommandExecutor commandExecutor, Capabilities caps) {
        try {
            HashMap<String, Object> props = new HashMap<>();
            props.put("hook", "PRE");
            props.put("frameworkState", "CREATE");
            props.put("command", commandExecutor);
            props.put("caps", caps);
            SdkCLI sdkCLI = SdkCLI.getInstance();
            sdkCLI.getAutomationFramework().trackEvent(AutomationFrameworkState.CREATE, HookState.PRE, props);

            Object sdkDriverHandling = caps.getCapability("sdkDriverHandling");
            // The per-thread SDK flag is still recorded on this path, with true passed as the
            // second argument of isTrue.
            boolean isSDKDriverHandlingEnabled = UtilityMethods.isTrue(sdkDriverHandling, true);
            BrowserStackDriverMap.addToSdkStatusThreadMap(isSDKDriverHandlingEnabled);
            Capabilities capabilities = (Capabilities) sdkCLI.getAutomationFramework().getDriverCaps();
            // When the framework offers no caps, the caller's caps are passed through unchanged,
            // so driver creation still gets usable capabilities.
            if (capabilities == null) {
                LOGGER.debug("Error capabilities are null");
                capabilities = caps;
            }

            return new DriverInitCaps(commandExecutor, capabilities);
        } catch (Exception e) {
            // Any exception is logged at debug level only, and the method returns null instead of
            // a DriverInitCaps.
            LOGGER.debug("Error while getting driver capabilities with error: {}", UtilityMethods.getStackTraceAsString(e));
        }
        return null;
    }

    /**
     * Injected patch entry point that returns the executor and the capabilities the driver should
     * actually start with.
     */
    public static DriverInitCaps beforeDriverInit(CommandExecutor commandExecutor, Capabilities capabilities) {
        String seleniumVersion = config.getSeleniumVersion();
        // Chooses the helper by configured Selenium version, SeleniumMutableCapsUtils when the
        // version compares larger than 3.5.0 and SeleniumDesiredCapsUtils otherwise; it is set
        // before the CLI check so later static helpers also work on the CLI path.
        if (UtilityMethods.isComparableVersionLarge(seleniumVersion, "3.5.0")) {
            capsUtils = new SeleniumMutableCapsUtils();
        } else {
            capsUtils = new SeleniumDesiredCapsUtils();
        }
        if (SdkCLI.getInstance().isRunning()) {
            return getFinalDriverCaps(commandExecutor, capabilities);
        }

        // The sdkDriverHandling key is passed to copyCapabilities as a custom cap only when the
        // caller set it, letting the helper treat that key specially.
        Object sdkDriverHandling = capabilities.getCapability("sdkDriverHandling");
        ArrayList<String> customCapsList = new ArrayList<>();
        if (sdkDriverHandling != null) {
            customCapsList.add("sdkDriverHandling");
        }

        boolean isSeleniumBelow33 = UtilityMethods.isComparableVersionSmall(seleniumVersion, "3.3.0");
        // On the older Selenium line with TestHub processing, the remote server address is
        // recorded per thread id so it can be looked up later.
        if (isSeleniumBelow33 && TestHubUtils.shouldProcessEventForTesthub()) {
            // add remote URL to the driver map for this thread
            try {
                if (commandExecutor instanceof HttpCommandExecutor) {
                    HttpCommandExecutor httpCommandExecutor = (HttpCommandExecutor) commandExecutor;
                    BrowserStackDriverMap.addToRemoteServerURLMap(UtilityMethods.getCurrentThreadId(),
                        String.valueOf(httpCommandExecutor.getAddressOfRemoteServer()));
                }
            } catch (Throwable e) {
                // If reading the address fails, the thread's entry is removed so no stale URL from
                // an earlier driver stays mapped.
                BrowserStackDriverMap.removeFromRemoteServerURLMap(UtilityMethods.getCurrentThreadId());
            }
        }

        // Later steps work on a copy, so the caller's capabilities object is not the one that gets
        // SDK additions.
        Capabilities caps = copyCapabilities(capabilities, customCapsList);
        BrowserStackDriverMap.addToSdkStatusThreadMap(UtilityMethods.isTrue(sdkDriverHandling, true));
        // A driver that opts out with sdkDriverHandling gets only the copied caps and is counted
        // in instrumentation as an SDK-disabled driver.
        if (!UtilityMethods.isTrue(sdkDriverHandling, true)) {
            LOGGER.debug("beforeDriverInit: SDK disabled returning");
            Instrumentation.getInstance().incrementSDKDisabledDriversCount();
            return new DriverInitCaps(commandExecutor, caps);
        }
        LOGGER.debug("beforeDriverInit: SDK enabled. Thread ID: {}", UtilityMethods.getCurrentThreadId());

        // When patching is on, the driver this thread created earlier is quit before a new one
        // starts, so one thread never holds two tracked sessions.
        if (config.shouldPatch()) {
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCurrentThreadDriver();
            if (testNgCurrentRemoteWebdriver != null) {
                LOGGER.debug("Quitting webdriver: " + testNgCurrentRemoteWebdriver);
                testNgCurrentRemoteWebdriver.quitWebDriver();
            }
        }

        // For accessibility-only runs on W3C-capable Selenium, the existing Chrome args are saved
        // to config; a wrongly shaped goog:chromeOptions value is caught and only logged.
        if (!isSeleniumBelow33 && config.getUseW3C() && config.onlyAccessibilityEnabled()) {
            try {
                Map<String, Object> chromeOptions = (Map<String, Object>) capabilities.getCapability("goog:chromeOptions");
                if (chromeOptions != null && !chromeOptions.isEmpty()) {
                    List<String> args = (List<String>) chromeOptions.get("args");
                    config.setChromeOptionsArgs(args);
                }
            } catch (Throwable ex) {
                LOGGER.debug("Exception while setting ChromeOptions: " + UtilityMethods.getStackTraceAsString(ex));
            }
        }

        // Last step adds the SDK capabilities through the version-specific helper.
        Capabilities addBStack = addBstackCapabilities(commandExecutor, caps);
        return new DriverInitCaps(commandExecutor, addBStack);

    }

    /**
     * Returns code fragments, in order, for insertion before driver initialisation; $1 is the
     * CommandExecutor and $2 the Capabilities, matching the beforeDriverInit signature.
     */
    public static List<String> getBeforeInitPatches() {
        String seleniumVersion = config.getSeleniumVersion();
        boolean isSeleniumBelow33 = UtilityMethods.isComparableVersionSmall(seleniumVersion, "3.3.0");
        List<String> beforeInitPatches = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        // The fragment times the whole call under SDK_DRIVER_GET and, nested in it, a
        // pre-initialization label, each with a randomized label so concurrent drivers do not mix
        // their marks.
        sb.append("String label = \"").append(Events.SDK_DRIVER_GET.toString()).append("\";\n");
        sb.append("String randomLabel = com.browserstack.monitoring.MeasureAspect.getRandomizedLabel(label);\n");
        sb.append("try {\n");
        sb.append("    com.browserstack.monitoring.PerformanceTester.mark(randomLabel+\":start\");\n");
        sb.append("String preInitLabel = \"sdk:driver:pre-initialization\";\n");
        sb.append("String preInitRandomLabel = com.browserstack.monitoring.MeasureAspect.getRandomizedLabel(preInitLabel);\n");
        sb.append("com.browserstack.monitoring.PerformanceTester.mark(preInitRandomLabel+\":start\");\n");
        sb.append("com.browserstack.selenium.DriverInitCaps driverInitCaps = com.browserstack.selenium.SeleniumHandler.beforeDriverInit($1, $2);\n");
        // Reassigning $2 means every later fragment and the driver constructor see the
        // capabilities returned by beforeDriverInit.
        sb.append("$2 = driverInitCaps.capabilities;\n");
        sb.append("    com.browserstack.monitoring.PerformanceTester.end(preInitLabel, preInitRandomLabel+\":start\", preInitRandomLabel+\":end\", true, null, null);\n");
        sb.append("com.browserstack.monitoring.PerformanceTester.end(label, randomLabel+\":start\", randomLabel+\":end\", true, null, null);\n");
        // A failure marks the outer timing as unsuccessful and is logged, so driver creation goes
        // on with $2 as it was before the failure.
        sb.append("} catch (java.lang.Throwable e) {\n");
        sb.append("    com.browserstack.monitoring.PerformanceTester.end(label, randomLabel+\":start\", randomLabel+\":end\", false, e.toString(), null);\n");
        sb.append("    com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
        sb.append("} \n");

        beforeInitPatches.add(SeleniumPatchUtils.wrapWithTryCatch(sb.toString()));


        // Accessibility caps are patched in only when the automation flag is off and this is an
        // accessibility session, choosing the W3C or JSON-wire variant from config.
        if (!config.isBStackAutomationEnabled() && config.isAccessibilitySession()) {
            String capsCode = config.getUseW3C() ? SeleniumPatchUtils.modifyAccessibilityCapsW3C() : SeleniumPatchUtils.modifyAccessibilityCapsJsonWp(isSeleniumBelow33);
            beforeInitPatches.add(SeleniumPatchUtils.wrapWithSDKEnabled(capsCode));
        }
        if (config.shouldPatch()) {
            // With the CLI running, caps come from getFinalDriverCaps, so the local cap-modifying
            // fragment is left out; the command-executor fragment is still added.
            if (!SdkCLI.getInstance().isRunning()) {
                beforeInitPatches.add(SeleniumPatchUtils.wrapWithSDKEnabled(config.getUseW3C() ? SeleniumPatchUtils.modifyBrowserStackW3CCaps() : SeleniumPatchUtils.modifyBrowserStackCaps()));
            }
            beforeInitPatches.add(SeleniumPatchUtils.wrapWithSDKEnabled(SeleniumPatchUtils.instantiateCommandExecutor()));
        }


        StringBuilder combinedPatch = new StringBuilder();
        // Always appended last, so the non-infra accessibility Chrome options are merged into caps
        // already changed by the earlier fragments.
        combinedPatch.append("$2 = com.browserstack.selenium.SeleniumHandler.addNonBStackInfraA11yCapabilities($1, $2);\n");
        beforeInitPatches.add(SeleniumPatchUtils.wrapWithTryCatch(combinedPatch.toString()));

        return beforeInitPatches;
    }

    /**
     * Publishes the created driver to the CLI framework as the POST half of the CREATE event begun
     * in getFinalDriverCaps.
     */
    public static void persistDriverInstance(RemoteWebDriver remoteWebDriver) {
        LOGGER.debug("persistDriverInstance: Persisting driver instance");
        HashMap<String, Object> props = new HashMap<>();
        props.put("hook", "POST");
        props.put("frameworkState", "CREATE");
        props.put("driver", remoteWebDriver);
        SdkCLI.getInstance().getAutomationFramework()
            .trackEvent(AutomationFrameworkState.CREATE, HookState.POST, props);
    }

    /**
     * Runs after the driver exists; without the CLI it wraps the driver with its session id and
     * the thread's test name and stores it per thread.
     */
    public static void afterDriverInit(RemoteWebDriver remoteWebDriver) {
        if (SdkCLI.getInstance().isRunning()) {
            persistDriverInstance(remoteWebDriver);
            return;
        }
        LOGGER.debug("afterDriverInit: requested");

        // Reads the flag recorded by beforeDriverInit or beforeDriverConstructor for this thread;
        // a disabled driver is still registered below, tagged as not SDK-enabled.
        boolean isSdkEnabled = BrowserStackDriverMap.isSDKWebDriver();
        String seleniumVersion = config.getSeleniumVersion();
        boolean isSeleniumBelow33 = UtilityMethods.isComparableVersionSmall(seleniumVersion, "3.3.0");

        // if SDK is disabled
        if (!isSdkEnabled) {
            LOGGER.debug("afterDriverInit: SDK disabled");
        }

        Integer threadId = UtilityMethods.getCurrentThreadId();
        String testName = BrowserStackDriverMap.getTestName(threadId);

        TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver;
        testNgCurrentRemoteWebdriver = new TestNgCurrentRemoteWebdriver(
            remoteWebDriver,
            threadId,
            remoteWebDriver.getSessionId().toString(),
            null,
            null,
            null);
        testNgCurrentRemoteWebdriver.setSDKEnabled(isSdkEnabled);
        testNgCurrentRemoteWebdriver.setTestName(testName);

        // This registration is what beforeDriverInit later finds through
        // getTestNGCurrentThreadDriver and quits when patching is on.
        BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(threadId, testNgCurrentRemoteWebdriver);

        // For Cucumber-Serenity the thread's static driver gets the session name stored for this
        // thread id.
        if (BrowserStackConfig.getInstance().getFramework().equalsIgnoreCase("Cucumber-Serenity")) {
            String sessionName = BrowserStackDriverMap.getSessionName((int) Thread.currentThread().getId());
            TestNgCurrentRemoteWebdriver testNgCucumberCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCucumberCurrentThreadStaticDriver();
            testNgCucumberCurrentRemoteWebdriver.updateSessionName(sessionName);
        }

        if (TestHubUtils.shouldProcessEventForTesthub()) {
            ObservabilitySeleniumUtilityMethods.sendPlatformDetails(remoteWebDriver);
            LOGGER.debug("CBT session details sent to TestHub for {}", testNgCurrentRemoteWebdriver.getSessionId());
        }

        // The per-thread SDK status is cleared so the next driver on this thread starts without
        // the previous flag.
        BrowserStackDriverMap.removeSDKStatus();
        // Static driver tracking is enabled only from Selenium 3.3.0 upward, mirroring the version
        // split used in beforeDriverInit.
        if (!isSeleniumBelow33) {
            BrowserStackDriverMap.enableStaticWebDriver(threadId);
        }
    }

    //Copies the capabilities object through the version-specific capabilities utility
    public static Capabilities copyCapabilities(Capabilities caps, ArrayList<String> customCapsList) {
        // A null input is returned as null without touching capsUtils.
        if (caps == null) {
            return caps;
        }
        return capsUtils.copyCapabilities(caps, customCapsList);
    }

    /**
     * Delegates to the helper chosen in beforeDriverInit, so it relies on that call having run
     * first.
     */
    public static Capabilities setBStackOptions(Capabilities bstackCaps, Map<String, Object> opts) {
        return capsUtils.setBStackOptions(bstackCaps, opts);
    }

    public static Capabilities addBstackCapabilities(CommandExecutor rde, Capabilities caps) {
        // When the automation flag is set, caps pass through unchanged and no SDK capabilities are
        // added here.
        if (config.isBStackAutomationEnabled()) {
            return caps;
        }
        try {
            // On any exception from the helper, the unmodified caps are returned below, so driver
            // creation is not blocked.
            return capsUtils.addBStackSDK(rde, caps);
        } catch (Exception e) {
            LOGGER.debug("Exception while adding BStack capabilities: " + UtilityMethods.getStackTraceAsString(e));
        }
        return caps;
    }

    /**
     * Records SDK status once for each Capabilities among the constructor arguments; other
     * argument types are ignored.
     */
    public static void beforeDriverConstructor(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof Capabilities) {
                Boolean isSdkEnabled = SeleniumMethodUtils.isSDKEnabled((Capabilities) arg);
                BrowserStackDriverMap.addToSdkStatusThreadMap(isSdkEnabled);
            }
        }
    }

    /**
     * Merges the accessibility Chrome options from AccessibilityUtilityMethods into
     * goog:chromeOptions for sessions that run outside the patched infrastructure.
     */
    public static Capabilities addNonBStackInfraA11yCapabilities(CommandExecutor rde, Capabilities caps) {
        Capabilities originalCaps = caps;
        try {
            if (!config.onlyAccessibilityEnabled()) {
                return originalCaps;
            }
            // Only non-BrowserStack infra (or TurboScale sessions) get the a11y chrome options
            if ((config.shouldPatch() || SeleniumMethodUtils.isBStackHubURL(rde)) && !config.isTurboScaleSession()) {
                return originalCaps;
            }

            JSONObject nonBSA11yCapabilities = AccessibilityUtilityMethods.getNonBSA11yCapabilities();

            // No accessibility options means nothing to merge, and the caller's caps are returned
            // as they are.
            if (nonBSA11yCapabilities == null) {
                return originalCaps;
            }
            Map<String, Object> chromeOptions = (Map<String, Object>) caps.getCapability("goog:chromeOptions");
            // Works on a new map, and below on new lists, so the caller's chromeOptions and its
            // nested values are not modified.
            Map<String, Object> chromeOpt = new HashMap<>();
            if (chromeOptions != null) {
                chromeOpt.putAll(chromeOptions);
            }
            if (nonBSA11yCapabilities.containsKey("args")) {
                Object argsObj = nonBSA11yCapabilities.get("args");
                // Args and extensions are appended after the existing ones with no duplicate
                // check: existing args [a] plus accessibility args [b, a] give [a, b, a].
                List<String> existingArgs = (List<String>) chromeOpt.getOrDefault("args", new ArrayList<>());
                List<String> newArgs = new ArrayList<>(existingArgs);

                if (argsObj instanceof List) {
                    List<String> argsList = (List<String>) argsObj;

                    for (String a11yArg : argsList) {
                        newArgs.add(a11yArg);
                    }
                }

                chromeOpt.put("args", newArgs);
            }
            if (nonBSA11yCapabilities.containsKey("extensions")) {
                Object extensionsObj = nonBSA11yCapabilities.get("extensions");
                List<String> existingExtensions = (List<String>) chromeOpt.getOrDefault("extensions", new ArrayList<>());
                List<String> newExtensions = new ArrayList<>(existingExtensions);
                if (extensionsObj instanceof List) {
                    List<String> extensionsList = (List<String>) extensionsObj;

                    for (String a11yExtension : extensionsList) {
                        newExtensions.add(a11yExtension);
                    }
                }

                chromeOpt.put("extensions", newExtensions);
            }

            if (nonBSA11yCapabilities.containsKey("prefs")) {
                Object prefsObj = nonBSA11yCapabilities.get("prefs");
                // Prefs are merged key by key with accessibility values winning: existing {k=1}
                // plus {k=2, m=3} gives {k=2, m=3}.
                Map<String, Object> existingPrefs = (Map<String, Object>) chromeOpt.getOrDefault("prefs", new HashMap<String, Object>());
                Map<String, Object> updatedPrefs = new HashMap<>(existingPrefs);

                if (prefsObj instanceof Map) {
                    Map<String, Object> prefsMap = (Map<String, Object>) prefsObj;
                    for (Map.Entry<String, Object> entry : prefsMap.entrySet()) {
                        updatedPrefs.put(entry.getKey(), entry.getValue());
                    }
                }

                chromeOpt.put("prefs", updatedPrefs);
            }
            // A new MutableCapabilities built from caps carries the merged options, leaving the
            // input object's own chromeOptions unchanged.
            MutableCapabilities updatedCaps = new MutableCapabilities(caps);
            updatedCaps.setCapability("goog:chromeOptions", chromeOpt);
            // Sets a JVM-wide system property, so once any session reaches this point it stays set
            // for every later reader in the process.
            System.setProperty("IS_NON_BSTACK_INFRA_A11Y_SESSION", "true");
            return updatedCaps;
        } catch (Exception e) {
            LOGGER.debug("Exception while adding non bstack infra a11y chrome options: " + UtilityMethods.getStackTraceAsString(e));
        }
        return originalCaps;
    }
}
