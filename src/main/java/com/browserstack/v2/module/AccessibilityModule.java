/*
 * Decides, per test and per thread, whether accessibility scanning should run, and drives the
 * scans around WebDriver commands and at the end of each test. The constructor attaches handlers
 * to automation-framework and test-framework hooks: onBeforeTest computes the thread's scan flag
 * from the platform checks and the test tags; onBeforeExecute loads the accessibility config from
 * the service on newSession, then scans before each wrapped command; onAfterTest hands off to
 * stopTestCapture. State is shared through per-thread maps keyed by thread id and through
 * appAccessibility and accessibilityConfigValues, which are filled once config loads. Flags stored
 * in instance data ("accessibility_init", "driver_has_url", "driver_init", "test_init") carry
 * progress between hook calls.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.accessibility.Context;
import com.browserstack.accessibility.Scripts;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.SeleniumFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.RemoteWebDriver;

import static com.browserstack.utils.UtilityMethods.getCurrentThreadId;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Module whose handlers run on the framework hook threads, so per-thread scan state is held in
 * concurrent maps keyed by thread id rather than in plain fields.
 */
public class AccessibilityModule extends BaseModule {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(AccessibilityModule.class);
    private static final Logger STDOUT_LOGGER  = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    public static String MODULE_NAME = AccessibilityModule.class.getSimpleName();

    /**
     * True when the loaded config marks the run as app (mobile) accessibility; it switches
     * platform checks, scan arguments and result retrieval to the app path. It stays false until
     * loadAccessibilityConfig succeeds.
     */
    private boolean appAccessibility;
    private Boolean enabled = FALSE;
    public final String KEY_IS_SCANNING = "accessibility_is_scanning";
    /**
     * Per thread, whether the "capabilities not set" warning has already been logged, so
     * onBeforeExecute warns at most once per thread.
     */
    private Map<Integer, Boolean> logDisabledShownByThread;
    /**
     * Per thread, whether the current test should be scanned; written by onBeforeTest and
     * initAccessibilityConfig, and read by every scan path, defaulting to false when absent.
     */
    private Map<Integer, Boolean> accessibilityStatusByThread;
    private Scripts scripts;
    /**
     * Capability name/value pairs from the service config, such as "testhub_build_uuid" and
     * "accessibilityToken", reused to build the scan arguments.
     */
    private Map<String, String> accessibilityConfigValues;

    /**
     * Registers the hook handlers and initialises state; enabled becomes true as soon as the
     * module is constructed.
     */
    public AccessibilityModule() {
        // register event handlers
        AutomationFramework.registerObserver(AutomationFrameworkState.EXECUTE, HookState.PRE, this::onBeforeExecute);
        // onBeforeTest is registered both after driver creation and before a test, because either
        // event may come first; the driver_init/test_init flags in onBeforeTest make only the
        // later of the two do the work.
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.POST,this::onBeforeTest);

        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);

        // Scans are finished both before the driver quits and after the test, so results are
        // captured while the session is still alive.
        AutomationFramework.registerObserver(AutomationFrameworkState.QUIT, HookState.PRE, this::onAfterTest);

        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.POST, this::onAfterTest);

        this.enabled = TRUE;
        this.scripts = Scripts.getInstance();
        this.accessibilityConfigValues = new ConcurrentHashMap<>();
        this.accessibilityStatusByThread = new ConcurrentHashMap<>();
        this.logDisabledShownByThread = new ConcurrentHashMap<>();
        this.appAccessibility = false;

    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Returns FALSE for threads that never ran onBeforeTest, so scanning stays off by default.
     */
    private Boolean getCurrentAccessibilityStatus() {
        return this.accessibilityStatusByThread.getOrDefault(getCurrentThreadId(), FALSE);
    }

    public Boolean getLogDisabledShown() {
        return this.logDisabledShownByThread.getOrDefault(getCurrentThreadId(), FALSE);
    }

    public void setLogDisabledShown(Boolean logDisabledShown) {
        this.logDisabledShownByThread.put(getCurrentThreadId(), logDisabledShown);
    }

    /**
     * Sets this thread's scan flag once both a driver and a test exist. Worked case: the test hook
     * fires first with no driver, so test_init is set and it returns; later the driver-created
     * hook finds a driver and test_init true, so it evaluates platform and tags. In the reverse
     * order, the first call with a driver only sets driver_init and returns, and the test hook
     * then proceeds.
     */
    public void onBeforeTest(Event event) {
        LOGGER.info("onBeforeTest: event={}", event.toString());
        AutomationFrameworkInstance frameworkInstance = AutomationFramework.getTrackedInstance();
        TestFrameworkInstance currentTestInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        // A BrowserStack session is looked up first; a non-BrowserStack session is used as the
        // fallback.
        RemoteWebDriver driver = (RemoteWebDriver) AutomationFramework.getState(frameworkInstance,WebdriverModule.KEY_AUTOMATION_SESSIONS, null);

        if (driver == null) {
            driver = (RemoteWebDriver) AutomationFramework.getState(frameworkInstance,WebdriverModule.KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS, null);
        }

        // No driver yet: mark the test as started so the driver-created hook can finish the
        // evaluation later.
        if (driver == null) {
            currentTestInstance.updateData("test_init", TRUE);
            LOGGER.debug("onBeforeTest: no drivers for TestFrameworkState={} HookState={}", event.getData().get("testFrameworkState"), event.getData().get("hookState"));
            return;
        } else if ((Boolean) currentTestInstance.getData("driver_init",FALSE) || (Boolean) currentTestInstance.getData("test_init",FALSE)) {
            currentTestInstance.updateData("test_init", TRUE);
        } else {
            // First event with a driver and no prior flags: record it and defer the decision to
            // the test hook.
            currentTestInstance.updateData("driver_init", TRUE);
            return;
        }

        List testTags = new ArrayList<>();
        // Tags are copied only when stored as an ArrayList; any other type leaves the list empty,
        // which isEnabledTestcase treats as included.
        if (currentTestInstance.getData("test_tags",new ArrayList()) instanceof ArrayList) {
            testTags.addAll((List) currentTestInstance.getData("test_tags",new ArrayList()));
        }
        AutomationFramework automationFramework =  SdkCLI.getInstance().getAutomationFramework();

        LOGGER.info("test-tags--> {} {} {} {}", config, UtilityMethods.getCurrentThreadId(), testTags ,config.getOrDefault("accessibilityOptions", null));
        // Both the platform and the tag filter must pass; the result goes into the per-thread map
        // and into the shared Context so other scan code sees the same decision.
        if (isPlatformSupported(automationFramework.getDriverCaps(), frameworkInstance) && isEnabledTestcase(testTags, frameworkInstance)) {
            // set the a11y status shouldScanAccessibility
            this.accessibilityStatusByThread.put(getCurrentThreadId(), TRUE);
            Context.getContext().setShouldScan(true);

        } else {
            this.accessibilityStatusByThread.put(getCurrentThreadId(), FALSE);
            Context.getContext().setShouldScan(false);
        }
        LOGGER.debug("[platform - {}] should run accessibility value={}", frameworkInstance.getPlatformIndex(), getCurrentAccessibilityStatus());
    }

    /**
     * Ends scanning for the finished test when this thread's flag is on and a live session, test
     * name and test uuid are all available; each missing piece logs and returns without scanning.
     */
    public void onAfterTest(Event event) {
        LOGGER.info("onAfterTest: event={}", event.toString());

        if (!getCurrentAccessibilityStatus()) {
            LOGGER.debug("onAfterTest: accessibility not enabled");
            return;
        }

        AutomationFrameworkInstance frameworkInstance = AutomationFramework.getTrackedInstance();
        RemoteWebDriver wd = (RemoteWebDriver) frameworkInstance.getDriver();
        // A null session id means the session has not started or has already ended, so there is
        // nothing to scan.
        if (wd == null || wd.getSessionId() == null) {
            LOGGER.info("Cannot perform Accessibility Scan driver is null");
            return;
        }

        TestFrameworkInstance currentTestInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();

        if (currentTestInstance == null) {
            LOGGER.debug("onAfterTest: no instance for TestFrameworkState={}", event.getData().get("testFrameworkState"));
            return;
        }

        String testName = (String) TestFramework.getState(currentTestInstance, TestFrameworkConstants.KEY_TEST_NAME, null);
        String testUuid = (String) TestFramework.getState(currentTestInstance, TestFrameworkConstants.KEY_TEST_UUID, null);

        if (testName == null) {
            LOGGER.debug("onAfterTest: missing test name");
            return;
        }

        if (testUuid == null) {
            LOGGER.debug("onAfterTest: missing test uuid");
            return;
        }

        // The test name is passed as the command argument; in app mode it becomes the "method"
        // field of the scan arguments.
        stopTestCapture(testName, frameworkInstance, currentTestInstance);

    }

    /**
     * Intercepts commands to driver before the command is executed. Filters commands that are intended to interact with Accessibility
     */
    public void onBeforeExecute(Event event) {
        // Order matters: config is loaded first, then the command is checked against the wrap
        // list, script commands are skipped, scanning must be initialised for the instance, and a
        // page must be loaded (or app mode set) before a scan is sent for this thread.
        LOGGER.info("onBeforeExecute: event={}", event.toString());
        AutomationFrameworkInstance frameworkInstance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
        TestFrameworkInstance currentTestInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();

        // On a newSession command this fetches and loads config; on later commands it returns
        // early once the instance is marked initialised.
        initAccessibilityConfig(event);

        // pre-condition for scanning for accessibility run
        Command command = (Command) event.getData().getOrDefault("command", null);
        if (command == null || command.getName() == null) {
            LOGGER.debug("[platform - {}] missing command_name for framework_name={} method_name={}", frameworkInstance.getPlatformIndex(), frameworkInstance.frameworkName, command == null ? null : command.getName());
            return;
        }

        // newSession and any command not named in the Scripts wrap list return here, so most
        // commands are never scanned.
        if (!shouldScanForCommand(command.getName())) return;

        // Commands that are themselves BrowserStack or accessibility scripts are skipped so a scan
        // never triggers another scan.
        if (SeleniumFramework.isBrowserstackScriptCommand(command) || SeleniumFramework.isAccessibilityScriptCommand(command)) {
            LOGGER.debug("[platform - {}] Not accessibility script command", frameworkInstance.getPlatformIndex());
            return;
        }

        // Config was never loaded or the service reported failure for this session, so no scans
        // are sent for its commands.
        if (!(Boolean) frameworkInstance.getData().getOrDefault("accessibility_init", FALSE)) {
            if (!getLogDisabledShown()) {
                LOGGER.warn("[platform - {}] a11y capabilities have not been set for this session", frameworkInstance.getPlatformIndex());
                setLogDisabledShown(TRUE);
            }
            return;
        }
        // check if the framework instance has a url loaded

        boolean driverHasUrl = (Boolean) frameworkInstance.getData().getOrDefault("driver_has_url", FALSE);

        if (command.getName().equals("get") && !driverHasUrl) {
            frameworkInstance.getData().put("driver_has_url", TRUE);
        }

        // App sessions have no URL to load, so they are scanned regardless of navigation.
        if (appAccessibility || driverHasUrl) {
            if (getCurrentAccessibilityStatus()) {
                RemoteWebDriver driver = (RemoteWebDriver) AutomationFramework.getState(frameworkInstance, WebdriverModule.KEY_AUTOMATION_SESSIONS, null);

                if (driver == null) {
                    driver = (RemoteWebDriver) AutomationFramework.getState(frameworkInstance, WebdriverModule.KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS, null);
                }

                if (driver == null) {
                    LOGGER.debug("Driver instance is null for accessibility={}", currentTestInstance);
                    return;
                }

                // A missing test uuid becomes the empty string rather than null, so the scan
                // arguments always carry a value here.
                String thTestRunUuid = TestFramework.getState(currentTestInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString();
                String testHubUuid = accessibilityConfigValues.getOrDefault("testhub_build_uuid", null);
                String a11yToken = accessibilityConfigValues.getOrDefault("accessibilityToken", null);
                JSONObject argsToScan = getParamsForScanForCli(command.getName(), thTestRunUuid, testHubUuid, a11yToken);

                LOGGER.debug("[platform - {}] onBeforeExecute: Args for scanning Accessibility {} ", frameworkInstance.getPlatformIndex(), argsToScan.keySet());
                AccessibilityUtils.performScanForCli(driver, thTestRunUuid, command.getName(), argsToScan, appAccessibility);
            }

        } else {
            LOGGER.debug("[platform - {}] no URL loaded framework_name={} not scanning for command={}", frameworkInstance.getPlatformIndex(), frameworkInstance.frameworkName, command.getName());
            return;
        }
    }

    /**
     * Builds the argument object for a scan: the test run uuid, the build uuid and the JWT read
     * from BROWSERSTACK_TESTHUB_JWT or a system property are always included. In app mode it also
     * adds the token as authHeader, the command as method, and the current epoch milliseconds as a
     * string in scanTimestamp.
     */
    public JSONObject getParamsForScanForCli(String command, String thTestRunUuid, String testHubUuid, String accessibilityToken) {
        JSONObject argsToScan = new JSONObject();
        argsToScan.put("thTestRunUuid", thTestRunUuid);
        argsToScan.put("thBuildUuid", testHubUuid);
        argsToScan.put("thJwtToken", UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT"));
        if (appAccessibility) {
            argsToScan.put("authHeader", accessibilityToken);
            argsToScan.put("method", command);
            argsToScan.put("scanTimestamp", String.valueOf(Instant.now().toEpochMilli()));
        }
        return argsToScan;
    }

    /**
     * Loads accessibility config for an instance only on a newSession command and only once: an
     * instance whose "accessibility_init" is TRUE returns early.
     */
    public void initAccessibilityConfig(Event event) {
        //API call for config
        AutomationFrameworkInstance frameworkInstance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
        if (frameworkInstance == null ) {
            LOGGER.debug("performScan missing accessibility Instance.");
            return;
        }
        if (frameworkInstance.getData().getOrDefault("accessibility_init", null) != null &&
                (Boolean) frameworkInstance.getData().getOrDefault("accessibility_init", FALSE)) {
            LOGGER.debug("[platform - {}] instance has been configured for Accessibility already", frameworkInstance.getPlatformIndex());
            return;
        }
        Command command = (Command) event.getData().getOrDefault("command", null);
        // Config is tied to session creation, so every other command leaves the instance state
        // unchanged.
        if (Objects.equals(command.getName(), "newSession")) {
            // load capabilities into Scripts

            if (config != null) {
                Sdk.AccessibilityConfigResponse a11yConfigResponse = getAccessibilityConfig(frameworkInstance);
                if (a11yConfigResponse.getSuccess()) {
                    loadAccessibilityConfig(a11yConfigResponse, frameworkInstance);
                } else {
                    // A failed config call turns scanning off for this thread even if onBeforeTest
                    // had turned it on.
                    this.accessibilityStatusByThread.put(getCurrentThreadId(), FALSE);
                }
                // The service's success flag is stored as "accessibility_init", so a failed
                // response leaves it FALSE and onBeforeExecute will skip scanning for this
                // instance.
                frameworkInstance.updateData("accessibility_init", a11yConfigResponse.getSuccess());
            } else {
                LOGGER.debug("[platform - {}] Accessibility config is null", frameworkInstance.getPlatformIndex());
            }
        }
    }

    /**
     * Copies the service response into module state: the app/web mode, the Scripts contents, and
     * every capability pair into accessibilityConfigValues. Both the outer and the accessibility
     * success flags must be true; any exception while reading is logged at debug level and leaves
     * whatever was already stored.
     */
    public void loadAccessibilityConfig(Sdk.AccessibilityConfigResponse a11yConfig, AutomationFrameworkInstance frameworkInstance) {
        if (!a11yConfig.getSuccess() || !a11yConfig.getAccessibility().getSuccess()) {
            LOGGER.debug("[platform - {}] load_config: a11y not found", frameworkInstance.getPlatformIndex());
            return;
        }
        try {
            this.appAccessibility = a11yConfig.getAccessibility().getIsAppAccessibility();
            this.scripts.parseFromJSONForCLI(a11yConfig.getAccessibility());
            List<Sdk.Accessibility.AccessibilityOptions.AccessibilityCapability> accessibilityCapabilities = a11yConfig.getAccessibility().getOptions().getCapabilitiesList();
            for (Sdk.Accessibility.AccessibilityOptions.AccessibilityCapability capability : accessibilityCapabilities) {
                String cName = capability.getName();
                String cVal = capability.getValue();
                // Duplicate capability names keep the last value, since put overwrites.
                this.accessibilityConfigValues.put(cName, cVal);
            }

            // The build id from the testhub part of the response is used only when the
            // capabilities did not supply one.
            if (this.accessibilityConfigValues.get("testhub_build_uuid") == null){
                this.accessibilityConfigValues.put("testhub_build_uuid", a11yConfig.getTesthub().getBuildHashedId());
            }

            LOGGER.info("[platform - {}] Accessibility Config={} loaded for {}", frameworkInstance.getPlatformIndex(), this.accessibilityConfigValues.keySet(), appAccessibility ? "App Accessibility" : "Web Accessibility");
        }catch (Exception e) {
            LOGGER.debug("[platform - {}] Error in accessibility load {}", frameworkInstance.getPlatformIndex(), UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Runs an on-demand scan for the current test and returns its result, or null when scanning is
     * off for this thread. In app mode the service result is parsed from a nested "data.data" map,
     * returning "issues" for getResults and "summary" for any other command; in web mode a result
     * script is run in the browser.
     */
    public Object runAccessibilityScan(String command, WebDriver driver) {
        if (!getCurrentAccessibilityStatus()) {
            LOGGER.debug("Accessibility module is not enabled");
            return null;
        }
        TestFrameworkInstance currentTestInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        String thTestRunUuid = TestFramework.getState(currentTestInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString();

        String testHubUuid = accessibilityConfigValues.getOrDefault("testhub_build_uuid", null);
        String a11yToken = accessibilityConfigValues.getOrDefault("accessibilityToken", null);
        LOGGER.debug("thTestRunUuid={} testHubUuid={}", thTestRunUuid, testHubUuid);
        JSONObject argsToScan = getParamsForScanForCli(command, thTestRunUuid, testHubUuid, a11yToken);
        RemoteWebDriver scanDriver = (RemoteWebDriver) driver;
        if (appAccessibility) {
            AccessibilityUtils.performScanForCli(scanDriver, thTestRunUuid, command, argsToScan, true);
            Map<String, Object> resultResponse = getAppAccessibilityResultResponse(scanDriver, thTestRunUuid, command);
            if (resultResponse != null && resultResponse.get("data") != null) {
                Map<String, Object> resultData = (Map<String, Object>) resultResponse.get("data");
                // The result is doubly wrapped; a response without the inner "data" map is treated
                // as unparseable and yields null.
                if (resultData.get("data") != null) {
                    resultData = (Map<String, Object>) resultData.get("data");
                } else {
                    LOGGER.debug("Unable to parse results for {}, scan result {}", command, resultResponse);
                    return null;
                }
                if (command.equals("getResults")) {
                    return resultData.get("issues");
                }
                return resultData.get("summary");
            }
            return null;
        } else {
            AccessibilityUtils.performScanForCli(scanDriver, thTestRunUuid, command, argsToScan, false);
            return AccessibilityUtils.runWebAccessibilityResultScript(command, scanDriver);
        }

    }

    /**
     * Sends the final scan call for a test, with the per-thread flag telling finishScanningForCli
     * whether to wait for results; the driver lookup uses the same BrowserStack-then-fallback
     * order as the other paths.
     */
    public void stopTestCapture(String command, AutomationFrameworkInstance frameworkInstance, TestFrameworkInstance currentTestInstance) {

        String thTestRunUuid = TestFramework.getState(currentTestInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString();
        String testHubUuid = accessibilityConfigValues.getOrDefault("testhub_build_uuid", null);
        String a11yToken = accessibilityConfigValues.getOrDefault("accessibilityToken", null);

        LOGGER.debug("[platform - {}] clear{} testHubUuid={}", frameworkInstance.getPlatformIndex(),thTestRunUuid, testHubUuid);
        JSONObject argsToScan = getParamsForScanForCli(command, thTestRunUuid, testHubUuid, a11yToken);
        RemoteWebDriver driver = (RemoteWebDriver) AutomationFramework.getState(frameworkInstance, WebdriverModule.KEY_AUTOMATION_SESSIONS, null);

        if (driver == null) {
            driver = (RemoteWebDriver) AutomationFramework.getState(frameworkInstance, WebdriverModule.KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS, null);
        }
        boolean shouldWaitForResult = getCurrentAccessibilityStatus();

        AccessibilityUtils.finishScanningForCli(shouldWaitForResult, thTestRunUuid, driver, argsToScan, appAccessibility);
    }

    /**
     * Returns TRUE only when the session can be scanned. App mode checks the Android version only;
     * web mode requires a desktop Chrome above a minimum version and not running legacy headless.
     * The driver's reported capabilities are checked for device and browser, while the requested
     * capabilities supply the Chrome options.
     */
    public Boolean isPlatformSupported(Object driverCaps, AutomationFrameworkInstance frameworkInstance) {
        // Driver should have been initialised already
        Capabilities desiredCapabilities = null;
        RemoteWebDriver driver = (RemoteWebDriver) frameworkInstance.getDriver();

        if (driver == null) {
            LOGGER.debug("isPlatformSupported: Driver is null");
            return FALSE;
        }

        Capabilities caps = driver.getCapabilities();

        if (driverCaps instanceof Capabilities) {
            desiredCapabilities = (Capabilities) driverCaps;
        }

        // Falls back to the requested capabilities when the driver reports none, so the checks
        // below still have something to read.
        if (caps == null) {
            caps = desiredCapabilities;
        }

        Map<String, Object> chromeOptions = null;
        // Requested capabilities must be a Capabilities object; any other type of driverCaps fails
        // the check.
        if (desiredCapabilities == null) {
            LOGGER.debug("isPlatformSupported: Capabilities are null");
            return FALSE;
        }
        if (appAccessibility) {
            if (caps.getCapability("platformName") != null && String.valueOf(caps.getCapability("platformName")).equalsIgnoreCase("android")) {
                Object pVersion = caps.getCapability("appium:platformVersion") != null ?
                        caps.getCapability("appium:platformVersion") : caps.getCapability("platformVersion");

                // Only the major version counts: "10.0" gives 10 and is rejected, while "11" or
                // "13.1" pass; a non-Android platform or a missing version passes.
                if (pVersion != null && Integer.valueOf(pVersion.toString().split("\\.")[0]) < 11) {
                    LOGGER.debug("Accessibility Automation will run only on android 11 and above. Current platform version {}", pVersion);
                    return FALSE;
                }
            }

            return TRUE;
        }

        // Chrome options are taken from bstack:options first and from goog:chromeOptions only when
        // that yields none.
        Map<String, Object> bsOptions = (Map<String, Object>) desiredCapabilities.getCapability("bstack:options");
        if (bsOptions != null) {
            chromeOptions = (Map<String, Object>) bsOptions.getOrDefault("chromeOptions", null);
        }

        if (chromeOptions == null) {
            if (desiredCapabilities.getCapability("goog:chromeOptions") != null)
                chromeOptions = (Map<String, Object>) desiredCapabilities.getCapability("goog:chromeOptions");
        }

        // Any device or app capability marks a mobile session, which is rejected for web scanning.
        if ((caps.getCapability("deviceName") != null || caps.getCapability("device") != null ||
                caps.getCapability("appium:device") != null || caps.getCapability("appium:deviceName") != null
                || caps.getCapability("appium:app") != null)){
            LOGGER.warn("Accessibility Automation will run only on Desktop browsers.");
            STDOUT_LOGGER.warn("Accessibility Automation will run only on Desktop browsers.");
            return FALSE;
        }


        // A missing browser name passes this check; any named browser other than Chrome fails.
        if (caps.getBrowserName() != null && !caps.getBrowserName().equalsIgnoreCase("Chrome")) {
            LOGGER.warn("Accessibility Automation will run only on Chrome browsers.");
            STDOUT_LOGGER.warn("Accessibility Automation will run only on Chrome browsers.");
            return FALSE;
        }

        String browserVersion;
        // When bstack:options is present the version comes only from it (browserVersion, then
        // browser_version), otherwise from the driver's reported version.
        if (bsOptions != null) {
            if (bsOptions.getOrDefault("browserVersion", null) != null) {
                browserVersion = String.valueOf(bsOptions.get("browserVersion"));
            } else {
                browserVersion = (String) bsOptions.getOrDefault("browser_version", null);
            }
        } else {
            browserVersion = caps.getVersion();
        }

        Integer minBrowserVersion = 97;
        // The threshold rises to 100 when the session is not on the BrowserStack hub and
        // browserstackAutomation is false, or when turboscale is on; && binds tighter than ||, so
        // turboscale alone is enough.
        if (!(Boolean) frameworkInstance.getData().getOrDefault(AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, FALSE) && !(Boolean) config.getOrDefault("browserstackAutomation", TRUE) || (Boolean) config.getOrDefault("turboscale", FALSE)) {
            minBrowserVersion = 100;
        }

        // The comparison is <=, so with threshold 97 version "97.0.1" is rejected and "98" passes;
        // "latest" values skip the check and a non-numeric major would throw.
        if (browserVersion != null && !browserVersion.toLowerCase().startsWith("latest") && Integer.parseInt(browserVersion.split("\\.")[0]) <= minBrowserVersion) {
            LOGGER.warn("isPlatformSupported: Accessibility Automation will run only on Chrome browser version greater than {}", minBrowserVersion);
            STDOUT_LOGGER.warn("isPlatformSupported: Accessibility Automation will run only on Chrome browser version greater than {}", minBrowserVersion);
            return FALSE;
        }

        // Only the exact "--headless" argument is rejected; other headless arguments are not
        // matched here.
        if (chromeOptions != null && ((List) chromeOptions.getOrDefault("args", new ArrayList<>())).contains("--headless")) {
            LOGGER.warn("isPlatformSupported: Accessibility Automation will not run on legacy headless mode. Switch to new headless mode or avoid using headless mode.");
            STDOUT_LOGGER.warn("isPlatformSupported: Accessibility Automation will not run on legacy headless mode. Switch to new headless mode or avoid using headless mode.");
            return FALSE;
        }

        return TRUE;
    }

    /**
     * Applies the include/exclude tag filters from accessibilityOptions: no options or no tags
     * means the test is scanned. A test fails if any tag is excluded or, when an include list
     * exists, if any tag is absent from it. Example: include [a] with tags [a, b] fails on b;
     * exclude [x] with tags [a] passes. Errors while reading the options count as not scanned.
     */
    public Boolean isEnabledTestcase(List<Object> testTags, AutomationFrameworkInstance frameworkInstance) {
        Map accTagsOptions = (Map) config.getOrDefault("accessibilityOptions", null);
        if (accTagsOptions == null) {
            return TRUE;
        }

        try {
            List includeTags = null;
            List excludeTags = new ArrayList();

            if (accTagsOptions.containsKey("includeTagsInTestingScope") && accTagsOptions.getOrDefault("includeTagsInTestingScope", null) instanceof List) {
                includeTags = (List) accTagsOptions.get("includeTagsInTestingScope");
            }

            if (accTagsOptions.containsKey("excludeTagsInTestingScope") && accTagsOptions.getOrDefault("excludeTagsInTestingScope", null) instanceof List) {
                excludeTags = (List) accTagsOptions.get("excludeTagsInTestingScope");
            }

            boolean exist_exclude = false;
            boolean include_meet = true;

            for (Object tag : testTags) {
                if (excludeTags.contains(tag)) {
                    exist_exclude = true;
                }
                if (includeTags != null) {
                    if (!includeTags.contains(tag)) {
                        include_meet = false;
                    }
                }
            }

            if (!include_meet || exist_exclude) {
                return FALSE;
            }

            return TRUE;
        } catch (Exception e) {
            LOGGER.debug("[platform - {}] Error while validating test case for accessibility before scanning. Error : {}", frameworkInstance.getPlatformIndex(), UtilityMethods.getStackTraceAsString(e));
            return FALSE;
        }
    }

    /**
     * Asks the service for accessibility config for this session's platform and framework; the
     * response is returned even when it reports failure, and callers check getSuccess.
     */
    @Measured(event = Events.SDK_ACCESSIBILITY_CONFIG, stage = Stage.SINGLE)
    public Sdk.AccessibilityConfigResponse getAccessibilityConfig(AutomationFrameworkInstance frameworkInstance) {
        Sdk.AccessibilityConfigRequest.Builder reqBuilder = Sdk.AccessibilityConfigRequest.newBuilder()
                .setBinSessionId(this.binSessionId)
                .setPlatformIndex(frameworkInstance.getPlatformIndex())
                .setFrameworkName(frameworkInstance.frameworkName)
                .setFrameworkVersion(frameworkInstance.frameworkVersion)
                .setHubUrl(SdkCLI.getInstance().getAutomationFramework().getOptimalHubUrl());

        Sdk.AccessibilityConfigResponse resp = this.service.accessibilityConfig(reqBuilder.build());
        LOGGER.debug("accessibility-config-response status={}", resp.getSuccess());
        return resp;
    }

    /**
     * True only when the command name matches, ignoring case, the name of an entry in the Scripts
     * wrap list; newSession is always false because config loading happens on it instead.
     */
    public boolean shouldScanForCommand(String commandName) {

        if (commandName.equalsIgnoreCase("newSession")) {
            LOGGER.debug("[platform - {}] New Session Started, config loaded for accessibility", UtilityMethods.getRunningPlatformIndex());
            return false;
        }
        for (JSONObject cmd : scripts.getCommandsToWrap()) {
            if (commandName.equalsIgnoreCase(cmd.get("name").toString())) {
                LOGGER.debug("Attempting Accessibility scan for command={}", commandName);
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches app accessibility results from the service for the given session and result type,
     * parsing the UTF-8 payload as a JSON map. Any error, including a driver with no session id,
     * is logged at debug level and returns null.
     */
    @Measured(event = Events.SDK_CLI_APP_A11Y_RESULT, stage = Stage.SINGLE)
    private Map<String, Object> getAppAccessibilityResultResponse(RemoteWebDriver driver, String testRunId, String resultType) {
        try {
            Sdk.AccessibilityResultRequest.Builder reqBuilder = Sdk.AccessibilityResultRequest.newBuilder()
                    .setBinSessionId(this.binSessionId)
                    .setTestRunId(testRunId)
                    .setSessionId(driver.getSessionId().toString())
                    .setResultType(resultType);

            Sdk.AccessibilityResultResponse resp = this.service.accessibilityResult(reqBuilder.build());
            LOGGER.debug("accessibility-result-response status={}", resp.getSuccess());
            return ReflectionUtils.objectMapper.readValue(resp.getResultResponse().toStringUtf8(), new TypeReference<Map<String, Object>>() {});
        } catch (Throwable e) {
            LOGGER.debug("Unable to fetch results, got error: {}", UtilityMethods.getStackTraceAsString(e));
        }
        return null;
    }
}
