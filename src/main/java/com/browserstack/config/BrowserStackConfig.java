/*
 * Loads the run's YAML settings once per JVM and answers questions about them. getInstance reads
 * the file named by BROWSERSTACK_CONFIG_FILE, or else browserstack.yml with browserstack.yaml as a
 * fallback. The constructor derives everything at once: credentials and names, with environment
 * variables taking precedence, the capabilities sent with sessions, and the app, platform, Percy,
 * Local and test orchestration options. Most feature checks read the raw YAML map on each call.
 * The setters let other parts of the SDK record the detected framework, versions, exit codes and
 * errors in this shared instance.
 */
package com.browserstack.config;

import browserstack.shaded.jackson.databind.DeserializationFeature;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.yaml.snakeyaml.Yaml;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOrchestration.TestOrchestrationOptions;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The run's settings: browserstack.yml of the working directory, with the env overrides. */
public class BrowserStackConfig {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackConfig.class);
    // keys the SDK consumes itself; every other top-level key is a capability of every session
    private static final List<String> SDK_KEYS = Arrays.asList("framework", "logLevel", "app", "platforms",
            "parallelsPerPlatform", "browserstackLocal", "browserStackLocalOptions", "percy", "percyOptions",
            "testObservability", "testObservabilityOptions", "accessibility", "accessibilityOptions", "turboScale",
            "turboScaleOptions", "browserstackAutomation", "proxyHost", "proxyPort", "disableAutoCaptureLogs",
            "testOrchestrationOptions", "userName", "accessKey", "buildName", "projectName", "buildIdentifier");
    private static BrowserStackConfig instance;

    private final Map<String, Object> yml;
    /**
     * A new random id for each instance, which getInstance makes once per JVM.
     */
    private final String sdkRunId = UUID.randomUUID().toString();
    private final Map<String, Object> capabilities = new ConcurrentHashMap<>();
    private final Map<String, String> frameworkVersionMap = new ConcurrentHashMap<>();
    private final Map<Integer, Object> exceptionDetails = new ConcurrentHashMap<>();
    /**
     * Guarded by the synchronized addExitCode and getExitCodeList rather than being a concurrent
     * list.
     */
    private final List<Integer> exitCodes = new ArrayList<>();
    private final List<Platform> platforms;
    private final TestOrchestrationOptions testOrchestrationOptions;
    private String userName;
    private String accessKey;
    private String buildName;
    private String projectName;
    private String detectedFramework;
    private String testNGVersion;
    private HashMap<String, String> appOptions;
    private HashMap<String, Object> percyOptions;
    private HashMap<String, Object> browserStackLocalOptions;
    private boolean useW3C = true;
    private String globalExceptionMessage;
    private List<String> chromeOptionsArgs;

    /**
     * Synchronized, so concurrent first calls read the file only once.
     */
    public static synchronized BrowserStackConfig getInstance() {
        if (instance == null) {
            instance = new BrowserStackConfig(load());
        }
        return instance;
    }

    private static Map<String, Object> load() {
        String path = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_CONFIG_FILE");
        // An empty variable selects the default name, and the .yaml fallback applies only then, so
        // an explicit path that does not exist is reported as unreadable.
        File file = new File(path.isEmpty() ? "browserstack.yml" : path);
        if (path.isEmpty() && !file.exists()) {
            file = new File("browserstack.yaml");
        }
        try (Reader reader = new FileReader(file)) {
            Map<String, Object> map = new Yaml().load(reader);
            // An empty YAML document loads as null; that case and any read or parse error all give
            // an empty map, so every setting takes its default.
            if (map != null) {
                return map;
            }
        } catch (Exception e) {
            LOGGER.error("Unable to read {}: {}", file.getAbsolutePath(), e.toString());
        }
        return new HashMap<>();
    }

    /**
     * Takes a map that is already parsed; getInstance passes the loaded file.
     */
    BrowserStackConfig(Map<String, Object> yml) {
        this.yml = yml;
        userName = fromEnvOr("BROWSERSTACK_USERNAME", "userName");
        accessKey = fromEnvOr("BROWSERSTACK_ACCESS_KEY", "accessKey");
        buildName = fromEnvOr("BROWSERSTACK_BUILD_NAME", "buildName");
        projectName = fromEnvOr("BROWSERSTACK_PROJECT_NAME", "projectName");

        // Each top-level key not in SDK_KEYS with a non-null value is copied into capabilities as
        // it is, so deviceName at top level becomes a session capability while
        // parallelsPerPlatform does not.
        for (Map.Entry<String, Object> entry : yml.entrySet()) {
            if (!SDK_KEYS.contains(entry.getKey()) && entry.getValue() != null) {
                capabilities.put(entry.getKey(), entry.getValue());
            }
        }
        // These are SDK keys, so they are added after the copy with the env-resolved values.
        // putCapability skips nulls, which a ConcurrentHashMap would reject.
        putCapability("userName", userName);
        putCapability("accessKey", accessKey);
        putCapability("buildName", buildName);
        putCapability("projectName", projectName);
        putCapability("buildIdentifier", yml.get("buildIdentifier"));
        // Stored as boolean true whatever truthy form the YAML used.
        if (isAccessibilitySession()) {
            capabilities.put("accessibility", true);
            putCapability("accessibilityOptions", yml.get("accessibilityOptions"));
        }

        Object app = yml.get("app");
        // In the map form, the path key is renamed to app and every key and value becomes a
        // string, so {path: ./a.apk, custom_id: x} becomes {app: ./a.apk, custom_id: x}; a plain
        // value becomes {app: value}.
        if (app instanceof Map) {
            appOptions = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) app).entrySet()) {
                appOptions.put(entry.getKey().equals("path") ? "app" : String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        } else if (app != null) {
            appOptions = new HashMap<>();
            appOptions.put("app", String.valueOf(app));
        }

        List<Platform> platformList = null;
        // platforms stays null when the key is absent or is not a list.
        if (yml.get("platforms") instanceof List) {
            platformList = new ArrayList<>();
            for (Object platform : (List<?>) yml.get("platforms")) {
                platformList.add(new Platform((Map<String, Object>) platform));
            }
        }
        platforms = platformList;
        percyOptions = (HashMap<String, Object>) mapOf("percyOptions");
        browserStackLocalOptions = (HashMap<String, Object>) mapOf("browserStackLocalOptions");
        // Local turns on the local capability, and localIdentifier is added only when the Local
        // options provide one.
        if (UtilityMethods.isTrue(yml.get("browserstackLocal"))) {
            capabilities.put("local", true);
            putCapability("localIdentifier", browserStackLocalOptions == null ? null : browserStackLocalOptions.get("localIdentifier"));
        }

        // Starts from default options. When the YAML has a map, Jackson fills the fields it knows,
        // ignores unknown keys, and the raw map is kept as the user's configuration.
        TestOrchestrationOptions options = new TestOrchestrationOptions();
        Map<String, Object> rawOptions = mapOf("testOrchestrationOptions");
        if (rawOptions != null) {
            options = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .convertValue(rawOptions, TestOrchestrationOptions.class);
            options.setUserConfig(rawOptions);
        }
        testOrchestrationOptions = options;
    }

    /**
     * A set, non-empty environment variable wins; otherwise the YAML value as a string, or null if
     * absent, so BROWSERSTACK_USERNAME=a with userName: b gives a.
     */
    private String fromEnvOr(String envName, String key) {
        String value = System.getenv(envName);
        if (!UtilityMethods.isNullOrEmpty(value)) {
            return value;
        }
        return yml.get(key) == null ? null : String.valueOf(yml.get(key));
    }

    private void putCapability(String key, Object value) {
        if (value != null) {
            capabilities.put(key, value);
        }
    }

    private Map<String, Object> mapOf(String key) {
        Object value = yml.get(key);
        // Returns a shallow copy of a map-valued key, so changes to the copy do not alter the
        // parsed YAML; a missing or non-map value gives null.
        return value instanceof Map ? new HashMap<>((Map<String, Object>) value) : null;
    }

    /** browserstack.yml as read, for the CLI's bin session */
    public Map<String, Object> getConfigMap() {
        return yml;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getBuildName() {
        return buildName;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * Overwrites any buildIdentifier copied from the YAML.
     */
    public void setBuildIdentifier(String buildIdentifier) {
        capabilities.put("buildIdentifier", buildIdentifier);
    }

    public String getLogLevel() {
        return yml.get("logLevel") == null ? null : String.valueOf(yml.get("logLevel"));
    }

    public String getSDKRunId() {
        return sdkRunId;
    }

    public void setDetectedFramework(String framework) {
        this.detectedFramework = framework;
    }

    public String getFramework() {
        // An explicit framework key wins; otherwise the value recorded by setDetectedFramework,
        // which may be null.
        return yml.get("framework") != null ? String.valueOf(yml.get("framework")) : detectedFramework;
    }

    public boolean isAutoDetectFramework() {
        return yml.get("framework") == null;
    }

    public String getBrowserstackSDK() {
        // With framework testng this gives testng-java-browserstack:1.0.0, and String.valueOf
        // turns a null framework into null-java-browserstack:1.0.0 instead of throwing.
        return String.valueOf(getFramework()).toLowerCase() + "-java-browserstack:" + Constants.JAVAAGENT_VERSION;
    }

    public Integer getNumberOfParallels() {
        Object value = yml.get("parallelsPerPlatform");
        // Parsing through a String accepts both a YAML integer and a numeric string; a non-numeric
        // value throws NumberFormatException.
        return value == null ? null : Integer.valueOf(String.valueOf(value));
    }

    public HashMap<String, String> getAppOptions() {
        return appOptions;
    }

    public void setAppOptions(HashMap<String, String> appOptions) {
        this.appOptions = appOptions;
    }

    public boolean isTurboScaleSession() {
        return UtilityMethods.isTrue(yml.get("turboScale"));
    }

    public boolean isBStackAutomationEnabled() {
        // TurboScale turns automation off whatever browserstackAutomation says.
        return UtilityMethods.isTrue(yml.get("browserstackAutomation"), true) && !isTurboScaleSession();
    }

    public boolean shouldPatch() {
        // Patching happens for either automation or TurboScale, so with both flags set automation
        // is off but patching still happens.
        return isBStackAutomationEnabled() || isTurboScaleSession();
    }

    public boolean isAccessibilitySession() {
        return UtilityMethods.isTrue(yml.get("accessibility"));
    }

    public boolean onlyAccessibilityEnabled() {
        return isAccessibilitySession() && !isBStackAutomationEnabled();
    }

    public boolean isTestOpsSession() {
        return UtilityMethods.isTrue(yml.get("testObservability"));
    }

    public Map<String, String> getFrameworkVersionMap() {
        return frameworkVersionMap;
    }

    /**
     * A null version is skipped, since the ConcurrentHashMap would reject it.
     */
    private void putVersion(String name, String version) {
        if (version != null) {
            frameworkVersionMap.put(name, version);
        }
    }

    public void setSeleniumVersion(String version) {
        putVersion("selenium", version);
    }

    public String getSeleniumVersion() {
        // Gives an empty string rather than null when no Selenium version was recorded.
        return frameworkVersionMap.getOrDefault("selenium", "");
    }

    public void setAppiumVersion(String version) {
        putVersion("appium", version);
    }

    public void setJunit4Version(String version) {
        putVersion("junit4", version);
    }

    public void setJunit5Version(String version) {
        putVersion("junit5", version);
    }

    public String getTestNGVersion() {
        // Computed on the first call from the location of the jar holding org.testng.TestNG. Any
        // failure, including TestNG being absent, stores an empty string, so the lookup is not
        // retried.
        if (testNGVersion == null) {
            try {
                Class<?> testNG = Class.forName("org.testng.TestNG");
                testNGVersion = UtilityMethods.getVersionNumber(testNG.getProtectionDomain().getCodeSource().getLocation().getPath());
            } catch (Throwable e) {
                testNGVersion = "";
            }
        }
        return testNGVersion;
    }

    public Map<String, Object> getTurboScaleOptions() {
        Map<String, Object> options = mapOf("turboScaleOptions");
        // Never null: an absent or non-map value gives a new empty map.
        return options == null ? new HashMap<>() : options;
    }

    public Map<String, Object> getCapabilities() {
        return capabilities;
    }

    public boolean getUseW3C() {
        return useW3C;
    }

    public void setUseW3C(boolean useW3C) {
        this.useW3C = useW3C;
    }

    public boolean getDebugCapture() {
        // Log capture stays on unless disableAutoCaptureLogs is truthy.
        return !UtilityMethods.isTrue(yml.get("disableAutoCaptureLogs"));
    }

    public Boolean getPercy() {
        // Null when the key is absent, so callers can tell an unset value from false;
        // getBrowserstackLocal follows the same rule.
        return yml.get("percy") == null ? null : UtilityMethods.isTrue(yml.get("percy"));
    }

    public boolean getPercyAutoEnabled() {
        return false;
    }

    public HashMap<String, Object> getPercyOptions() {
        return percyOptions;
    }

    public void setPercyOptions(HashMap<String, Object> percyOptions) {
        this.percyOptions = percyOptions;
    }

    public Boolean getBrowserstackLocal() {
        return yml.get("browserstackLocal") == null ? null : UtilityMethods.isTrue(yml.get("browserstackLocal"));
    }

    public HashMap<String, Object> getBrowserStackLocalOptions() {
        return browserStackLocalOptions;
    }

    public void setBrowserStackLocalOptions(HashMap<String, Object> browserStackLocalOptions) {
        this.browserStackLocalOptions = browserStackLocalOptions;
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    public synchronized void addExitCode(int exitCode) {
        exitCodes.add(exitCode);
    }

    public synchronized Integer getExitCodeList() {
        // Returns the largest exit code recorded so far, so 0, 1 and 0 give 1; with none recorded
        // it returns null.
        return exitCodes.stream().max(Integer::compare).orElse(null);
    }

    public void setGlobalExceptionMessage(String message) {
        this.globalExceptionMessage = message;
    }

    public String getGlobalExceptionMessage() {
        return globalExceptionMessage;
    }

    public Map<Integer, Object> getExceptionDetails() {
        return exceptionDetails;
    }

    public HashMap<String, String> getProxySettings() {
        HashMap<String, String> proxy = new HashMap<>();
        // Both entries are added only when proxyHost is set; otherwise the map is empty.
        if (yml.get("proxyHost") != null) {
            proxy.put("proxyHost", String.valueOf(yml.get("proxyHost")));
            proxy.put("proxyPort", String.valueOf(yml.get("proxyPort")));
        }
        return proxy;
    }

    public void setChromeOptionsArgs(List<String> chromeOptionsArgs) {
        this.chromeOptionsArgs = chromeOptionsArgs;
    }

    public TestOrchestrationOptions getTestOrchestrationOptions() {
        return testOrchestrationOptions;
    }
}
