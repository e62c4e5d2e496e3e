/*
 * Shared helpers for the agent. Settings are read from the environment first, then system
 * properties. Dotted version strings are compared part by part, and loosely typed options are
 * turned into booleans. REST calls go through requestJSON, which runs a request on
 * FunnelInstrumentation's client and yields parsed JSON or null. getJSON adds basic credentials,
 * and restApi picks the API base for the build and session lookups. In the parent JVM,
 * mergeReporterFiles folds the children's reporter files into one static map.
 */
package com.browserstack.utils;

import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.MultipartBody;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilityMethods {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(UtilityMethods.class);
    private static final Logger STDOUT_LOGGER = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    private static final Logger FILE_DEBUG_LOGGER = BrowserstackLoggerFactory.getLogger("browserStackFileDebugger");
    /**
     * Captures from the first hyphen followed by a digit up to a trailing .jar, with no path
     * separator in between: "lib/selenium-java-4.1.2.jar" gives "4.1.2".
     */
    private static final Pattern JAR_VERSION = Pattern.compile("-(\\d[^/\\\\]*)\\.jar$");
    /**
     * A plain HashMap, filled by mergeReporterFiles and handed out live by getReportersMap.
     */
    private static final Map<String, Object> reportersMap = new HashMap<>();
    /**
     * Inheritable, so threads that a test thread starts after setRunningPlatformIndex begin with
     * its index.
     */
    private static final ThreadLocal<Integer> testNGPlatformIndex = new InheritableThreadLocal<>();
    private static boolean browserstackEnabled;
    private static String hubUrl;

    /**
     * Missing settings read as the empty string, never null, so callers test isEmpty.
     */
    public static String getPropertyfromEnvOrSystem(String name) {
        return getPropertyFromEnvOrSystemOrDefault(name, "");
    }

    public static String getPropertyFromEnvOrSystemOrDefault(String name, String defaultValue) {
        // The environment wins: env platformIndex=1 with -DplatformIndex=2 yields "1".
        String value = System.getenv(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        return value == null ? defaultValue : value;
    }

    public static String homedir() {
        return System.getProperty("user.home");
    }

    /**
     * Compares part by part, padding the shorter side with 0: "4.10" beats "4.9" because 10 > 9,
     * and "2.0" equals "2".
     */
    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? versionPart(left[i]) : 0;
            int r = i < right.length ? versionPart(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        // Drops every non-digit and reads the rest: "0-SNAPSHOT" is 0, "3b2" is 32, and a part
        // with no digits is 0. A run of digits beyond int range makes parseInt throw.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** a < b, on dotted numbers; false when a is empty */
    public static boolean isComparableVersionSmall(String a, String b) {
        // A null b also gives false; "3.141" against "4.0" gives true.
        return !isNullOrEmpty(a) && b != null && compareVersions(a, b) < 0;
    }

    /** a >= b, on dotted numbers; false when a is empty */
    public static boolean isComparableVersionLarge(String a, String b) {
        // Equal versions count as large: "4.0" against "4" gives true.
        return !isNullOrEmpty(a) && b != null && compareVersions(a, b) >= 0;
    }

    public static String getVersionNumber(String jarPath) {
        Matcher matcher = JAR_VERSION.matcher(jarPath);
        return matcher.find() ? matcher.group(1) : "";
    }

    public static void setBrowserstackEnabled(boolean enabled) {
        browserstackEnabled = enabled;
    }

    /** true once the agent runs the SDK in this JVM */
    public static boolean isBrowserstackEnabled() {
        return browserstackEnabled;
    }

    public static String getSystemIndependentPath(String... parts) {
        return String.join(File.separator, parts);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static void logToFileAndConsole(String message, Logger logger) {
        // The console line is the bare message; the file line is prefixed with the caller logger's
        // name in brackets.
        STDOUT_LOGGER.info(message);
        FILE_DEBUG_LOGGER.info("[{}] {}", logger.getName(), message);
    }

    public static void setHubUrl(String url) {
        hubUrl = url;
    }

    public static String getHubUrl() {
        return hubUrl;
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Throwable e) {
            return "";
        }
    }

    public static boolean castNullToBoolean(Boolean value) {
        return value != null && value;
    }

    public static boolean isTrue(Object value) {
        return isTrue(value, false);
    }

    public static boolean isTrue(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // Booleans pass through, and anything else goes by its trimmed text, case-insensitively.
        // So " TRUE" is true while "yes" and 1 are false, and the default applies only to null.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value).trim());
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static Integer getCurrentThreadId() {
        // Narrows the long thread id to int, the key BrowserStackDriverMap uses.
        return (int) Thread.currentThread().getId();
    }

    public static void handleBrowserstackAutomationFalse(BrowserStackConfig config) {
        LOGGER.info("browserstackAutomation is false: sessions run on the grid each test names");
    }

    /** the reporters data each child JVM wrote to the browserStackDataFile folder, merged into this JVM's */
    public static void mergeReporterFiles(boolean deleteFiles) {
        // This is the folder ThreadUtils creates, set as a system property in the parent and an
        // env var in the children. A missing folder lists as null and merges nothing.
        File[] files = new File(getPropertyfromEnvOrSystem("browserStackDataFile")).listFiles();
        for (File file : files == null ? new File[0] : files) {
            try (Reader reader = new FileReader(file)) {
                JSONObject reporters = (JSONObject) new JSONParser().parse(reader);
                for (Object key : reporters.keySet()) {
                    Object value = reporters.get(key);
                    Object merged = reportersMap.get(key);
                    // Two maps merge, with later files overwriting equal inner keys: stored {"r":
                    // {"0": a}} plus a file with {"r": {"1": b}} gives {"r": {"0": a, "1": b}}.
                    // Any other pair is replaced.
                    if (merged instanceof Map && value instanceof Map) {
                        ((Map<Object, Object>) merged).putAll((Map<?, ?>) value);
                    } else {
                        reportersMap.put(String.valueOf(key), value);
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("Unable to merge reporters file {}: {}", file, getStackTraceAsString(e));
            }
            // The file is deleted even when it failed to parse.
            if (deleteFiles) {
                file.delete();
            }
        }
    }

    public static void invokeMavenGoal() {
    }

    public static void cleanupGradleMConfig() {
    }

    public static Map<String, Object> getReportersMap() {
        return reportersMap;
    }

    public static void quitAllActiveWebDrivers() {
        // Every driver ever registered is asked to quit, including drivers that a thread already
        // replaced.
        for (TestNgCurrentRemoteWebdriver driver : BrowserStackDriverMap.getAllDrivers()) {
            driver.quitWebDriver();
        }
    }

    /** uploads the SDK's log to the TestHub build when debug capture is on and the build started */
    public static void sendLogs(BrowserStackConfig config) {
        File log = new File(BrowserstackLoggerFactory.LOG_FILE);
        // Skipped unless debug capture is on, the TestHub build is being processed and the log
        // file exists.
        if (!config.getDebugCapture() || !TestHubUtils.shouldProcessEventForTesthub() || !log.exists()) {
            return;
        }
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", log.getName(), RequestBody.create(MediaType.parse("text/plain"), log)).build();
        // The answer is ignored; a failed upload shows only in requestJSON's debug log.
        ObservabilityUtilityMethods.testHubRequest("POST", "/builds/" + getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID") + "/logs", body, null);
    }

    public static void printNudgeLocalNotSetError() {
    }

    private static String restApi() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // TurboScale comes first, then the app API when an app is configured, else browser
        // automation; getBuildDetails and getSessionsList build on this base.
        if (config.isTurboScaleSession()) {
            return AtsUtilityMethods.TURBOSCALE_API;
        }
        return config.getAppOptions() != null && config.getAppOptions().get("app") != null
                ? "https://api-cloud.browserstack.com/app-automate" : "https://api.browserstack.com/automate";
    }

    /** GET of a BrowserStack REST API with the run's credentials, parsed; null on failure */
    public static Object getJSON(String url) {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        return requestJSON(new Request.Builder().url(url)
                .addHeader("Authorization", Credentials.basic(config.getUserName(), config.getAccessKey())).build());
    }

    /** the request's JSON answer through the SDK's HTTP client, null on failure */
    public static Object requestJSON(Request request) {
        // A new client per request, with the configured proxy; the response closes when the block
        // ends.
        try (Response response = FunnelInstrumentation.getHttpClient(BrowserStackConfig.getInstance().getProxySettings()).newCall(request).execute()) {
            // The body is read before the status check so that an error answer can be logged with
            // it.
            String body = response.body().string();
            if (!response.isSuccessful()) {
                LOGGER.debug("{} {} failed: {} {}", request.method(), request.url(), response.code(), body);
                return null;
            }
            return new JSONParser().parse(body);
        } catch (Exception e) {
            LOGGER.debug("{} {} failed: {}", request.method(), request.url(), getStackTraceAsString(e));
            return null;
        }
    }

    /** [id used to list the sessions, build id] of this run's build, null when it is not found */
    public static ArrayList<String> getBuildDetails() {
        Object builds = getJSON(restApi() + "/builds.json");
        if (builds instanceof JSONArray) {
            for (Object entry : (JSONArray) builds) {
                JSONObject build = (JSONObject) ((JSONObject) entry).get("automation_build");
                // Takes the first build whose name equals the configured build name. Both list
                // slots hold its hashed_id, so session listing and build id use the same value.
                if (build != null && String.valueOf(build.get("name")).equals(BrowserStackConfig.getInstance().getBuildName())) {
                    String id = String.valueOf(build.get("hashed_id"));
                    return new ArrayList<>(Arrays.asList(id, id));
                }
            }
        }
        // Also null when the builds request fails or answers anything but an array.
        return null;
    }

    public static Map<String, Object> getCiInfo() {
        Map<String, Object> info = new HashMap<>();
        // Jenkins is checked first, so it wins when both CI variables are set; with neither set
        // the map is empty.
        if (System.getenv("JENKINS_URL") != null) {
            info.put("name", "Jenkins");
            info.put("build_number", System.getenv("BUILD_NUMBER"));
            info.put("build_url", System.getenv("BUILD_URL"));
            info.put("job_name", System.getenv("JOB_NAME"));
        } else if (System.getenv("GITHUB_ACTIONS") != null) {
            info.put("name", "GitHub Actions");
            info.put("build_number", System.getenv("GITHUB_RUN_ID"));
            // Joined from server, repository and run id as S/R/actions/runs/N; an unset variable
            // appears as "null" in the text.
            info.put("build_url", System.getenv("GITHUB_SERVER_URL") + "/" + System.getenv("GITHUB_REPOSITORY") + "/actions/runs/" + System.getenv("GITHUB_RUN_ID"));
            info.put("job_name", System.getenv("GITHUB_WORKFLOW"));
        }
        return info;
    }

    public static JSONArray getSessionsList(String sessionsId) {
        // Null when the request fails or the answer is not an array.
        Object sessions = getJSON(restApi() + "/builds/" + sessionsId + "/sessions.json");
        return sessions instanceof JSONArray ? (JSONArray) sessions : null;
    }

    /** log/browserstack-ci-artifacts.txt: each session's name, status and link, for the CI job */
    public static void generateCIArtifacts(JSONArray sessions, String buildId) {
        // The path is relative to the working directory; mkdirs creates the log folder, and
        // FileWriter replaces any earlier file.
        File file = new File("log", "browserstack-ci-artifacts.txt");
        file.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("BrowserStack build " + buildId);
            // A null list ends here with a caught NullPointerException: the file keeps only its
            // header line and the failure goes to the debug log.
            for (Object entry : sessions) {
                JSONObject session = (JSONObject) ((JSONObject) entry).get("automation_session");
                writer.println(session.get("name") + "\t" + session.get("status") + "\t" + session.get("public_url"));
            }
            LOGGER.info("BrowserStack sessions of build {} listed in {}", buildId, file.getPath());
        } catch (Exception e) {
            LOGGER.debug("Unable to write CI artifacts: {}", getStackTraceAsString(e));
        }
    }

    /** env/system platformIndex (child JVM), else the platform of the TestNG test this thread runs, else 0 */
    public static int getRunningPlatformIndex() {
        String index = getPropertyfromEnvOrSystem("platformIndex");
        if (!index.isEmpty()) {
            // A non-numeric platformIndex makes parseInt throw NumberFormatException to the
            // caller.
            return Integer.parseInt(index);
        }
        return testNGPlatformIndex.get() == null ? 0 : testNGPlatformIndex.get();
    }

    public static void setRunningPlatformIndex(int index) {
        testNGPlatformIndex.set(index);
    }

    public static String getFilePathFromClassName(String className) {
        // "com.example.LoginTest" maps to src/test/java/com/example/LoginTest.java on Unix; a
        // nested class name keeps its $ part.
        return getSystemIndependentPath("src", "test", "java", className.replace(".", File.separator) + ".java");
    }

    public static void logExceptionFromPatch(Throwable throwable) {
        LOGGER.debug("Exception in patched Selenium code: {}", getStackTraceAsString(throwable));
    }
}
