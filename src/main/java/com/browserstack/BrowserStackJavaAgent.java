/*
 * Java agent setup that, once attached to the JVM, finds test and automation library versions on
 * the classpath, loads the BrowserStackConfig singleton and picks a hub. It can also upload a
 * mobile app, start helper services and install DriverServiceTransformer so driver classes get
 * rewritten. premain and agentmain both enter through startBrowserStackAgent, whose @Measured
 * timing is applied by aroundStartAgent before runSdk does the work; uploadApp and
 * FinalExecution.run are wrapped the same way. A run with no platformIndex is the top-level run:
 * it registers FinalExecution for the end of the build and may hand off to
 * ThreadUtils.spawnThreadsForPlatformIndex and exit. A run with platformIndex is a platform run:
 * it registers PlatformProcessExecution, which writes per-platform report files.
 */
package com.browserstack;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.commons.io.FilenameUtils;
import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.MultipartBody;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.json.simple.parser.ParseException;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.Platform;
import com.browserstack.hubAllocator.HubAllocatorUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.UsageStats;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.AtsUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.BrowserStackSDKException;
import com.browserstack.utils.CucumberUtilityMethods;
import com.browserstack.utils.ExitSignalHandler;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.GlobalExceptionHandler;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.ThreadUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.utils.FileUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.reflect.Factory;

/**
 * All members are static, and the nested hook classes read the same config singleton that runSdk
 * fills during setup.
 */
public class BrowserStackJavaAgent {
    private static final Logger LOGGER =
            BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);
    /**
     * Named logger separate from LOGGER, used here only for the full system-property and classpath
     * dumps at debug level.
     */
    private static final Logger FILE_DEBUG_LOGGER =
            BrowserstackLoggerFactory.getLogger("browserStackFileDebugger");
    /**
     * Named logger that repeats an app upload error next to LOGGER just before the JVM exits.
     */
    private static final Logger STDOUT_LOGGER =
            BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * Logged at debug level in initConfig after framework detection.
     */
    private static final String agentVersion = Constants.JAVAAGENT_VERSION;

    private static JoinPoint.StaticPart START_AGENT_PART;
    private static JoinPoint.StaticPart UPLOAD_APP_PART;

    static {
        // The signatures give the declaring class, method name and parameter types as strings, so
        // getMethod can resolve the real Method reflectively; if these strings stop matching
        // startBrowserStackAgent and uploadApp, the annotation lookup in the around methods fails.
        Factory factory = new Factory("BrowserStackJavaAgent.java", BrowserStackJavaAgent.class);
        START_AGENT_PART = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "startBrowserStackAgent", "com.browserstack.BrowserStackJavaAgent",
                        "java.lang.String:java.lang.instrument.Instrumentation", "agentArgs:instrumentation",
                        "java.lang.Exception", "void"), 76);
        UPLOAD_APP_PART = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "uploadApp", "com.browserstack.BrowserStackJavaAgent",
                        "java.util.HashMap:com.browserstack.config.BrowserStackConfig:java.io.File",
                        "appOptions:browserStackConfig:file", "java.io.IOException",
                        "browserstack.shaded.org.json.simple.JSONObject"), 270);
    }

    /**
     * JVM entry when the agent is given with -javaagent; it runs before the application's main
     * method.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        startBrowserStackAgent(agentArgs, instrumentation);
    }

    /**
     * JVM entry when the agent is attached to an already running JVM; it performs the same setup
     * as premain.
     */
    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        startBrowserStackAgent(agentArgs, instrumentation);
    }

    /**
     * Needs the config for init, so runSdk calls it only after initConfig has returned a loaded
     * config.
     */
    private static void setUncaughtExceptionHandler(BrowserStackConfig config) {
        GlobalExceptionHandler handler = new GlobalExceptionHandler();
        handler.init(config);
    }

    @Measured(event = Events.SDK_SETUP, stage = Stage.START)
    private static void startBrowserStackAgent(String agentArgs, Instrumentation instrumentation)
    {
        // runs the agent setup through the performance measurement advice
        JoinPoint joinPoint = Factory.makeJP(START_AGENT_PART, null, null, agentArgs, instrumentation);
        // Exceptions are caught inside aroundStartAgent and recorded as a failed measurement
        // rather than rethrown, and runSdk itself catches every Throwable.
        aroundStartAgent(agentArgs, instrumentation, (ProceedingJoinPoint) joinPoint);
    }

    /**
     * Enables JUnit 5 and Cucumber parallel execution with a fixed pool sized to the configured
     * parallels count, but only in a platform run whose count is not null. Example: a count of 3
     * sets both the JUnit fixed parallelism and max-pool-size to "3", and the Cucumber parallelism
     * to "3".
     */
    private static void setParallelThreadCountForGenericSDK(BrowserStackConfig config) {
        String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
        Integer parallelUserCount = config.getNumberOfParallels();

        // Serialises callers on the class monitor so two calls never interleave their groups of
        // property writes.
        synchronized (BrowserStackJavaAgent.class) {
            if (platformIndex != null && parallelUserCount != null) {
                System.setProperty("junit.jupiter.execution.parallel.enabled", "true");
                System.setProperty("junit.jupiter.execution.parallel.config.strategy", "fixed");
                System.setProperty("junit.jupiter.execution.parallel.config.fixed.parallelism", parallelUserCount.toString());
                // With the default mode same_thread and the class mode concurrent, JUnit runs
                // classes in parallel while the methods of one class stay on one thread.
                System.setProperty("junit.jupiter.execution.parallel.mode.default", "same_thread");
                System.setProperty("junit.jupiter.execution.parallel.mode.classes.default", "concurrent");
                System.setProperty("junit.jupiter.execution.parallel.config.fixed.max-pool-size", parallelUserCount.toString());


                // setup cucumber parallel config by default
                System.setProperty("cucumber.execution.parallel.enabled", "true");
                System.setProperty("cucumber.execution.parallel.config.strategy", "fixed");
                // Cucumber gets the same fixed parallelism; the feature execution mode keeps the
                // scenarios of one feature on the same thread.
                System.setProperty("cucumber.execution.parallel.config.fixed.parallelism", parallelUserCount.toString());
                System.setProperty("cucumber.execution.execution-mode.feature", "same_thread");
            }
        }
    }

    @Measured(event = Events.SDK_APP_AUTOMATE_APP_UPLOAD, stage = Stage.SINGLE)
    private static JSONObject uploadApp(HashMap<String, String> appOptions, BrowserStackConfig browserStackConfig, File file) throws IOException {
        // runs the upload through the performance measurement advice
        JoinPoint joinPoint = Factory.makeJP(UPLOAD_APP_PART, null, null,
                new Object[]{appOptions, browserStackConfig, file});
        // The cast relies on the upload body having run; uploadAppFile exits the JVM on its own
        // failures instead of throwing.
        return (JSONObject) aroundUploadApp(appOptions, browserStackConfig, file, (ProceedingJoinPoint) joinPoint);
    }

    /**
     * Compute MD5 hash of a file
     * @param file The file to compute the hash for
     * @return MD5 hash as a string
     */
    private static String computeMd5Hash(File file) throws IOException {
        // Streams the file through an MD5 digest in 8 KiB chunks, so a large app binary is never
        // held in memory whole, then renders the 16-byte digest as 32 lowercase hex digits. An
        // IOException from reading propagates to uploadAppFile, which exits the JVM.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                // read returns -1 only at end of file; passing bytesRead keeps a short final chunk
                // from hashing stale bytes left in the buffer.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, bytesRead);
                }
            }
            
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // %02x pads to two digits and prints a byte as unsigned, e.g. byte 10 becomes "0a"
                // and byte -1 becomes "ff".
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("MD5 algorithm not found", e);
            // A null hash makes checkMd5Hash return null and updateMD5Hash skip its write, so the
            // upload still happens but is not cached.
            return null;
        }
    }

    /**
     * Check if an app with the given MD5 hash already exists
     * @param md5Hash The MD5 hash to check
     * @return The app URL if exists, null otherwise
     */
    public static String checkMd5Hash(String md5Hash) {
        if (md5Hash == null) {
            LOGGER.debug("MD5 hash is null");
            return null;
        }
        
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        
        try {
            // Check if the file exists
            File browserstackDir = new File(UtilityMethods.homedir(), ".browserstack");
            if (!browserstackDir.exists()) {
                // With no cache directory nothing was ever cached, and this lookup does not create
                // the directory.
                return null;
            }
            
            File hashFile = new File(browserstackDir, "appUploadMD5Hash.json");
            if (!hashFile.exists()) {
                return null;
            }
            
            JSONParser parser = new JSONParser();
            JSONObject jsonObject;
            
            try (FileReader reader = new FileReader(hashFile)) {
                // A file whose top level is not a JSON object fails this cast and counts as a miss
                // through the catch.
                jsonObject = (JSONObject) parser.parse(reader);
            }
            
            // Keys are hex MD5 strings; each value is an object with id, timestamp and
            // sdk_version, as written by updateMD5Hash.
            if (!jsonObject.containsKey(md5Hash)) {
                return null;
            }
            
            // Check if the entry is expired (older than 60 days)
            JSONObject entry = (JSONObject) jsonObject.get(md5Hash);
            String appId = (String) entry.get("id");
            String timestamp = (String) entry.get("timestamp");
            String sdkVersion = (String) entry.get("sdk_version");
            
            // Must match the pattern updateMD5Hash writes; a string in any other form makes parse
            // throw, which the catch turns into a miss.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date entryDate = sdf.parse(timestamp);
            Date currentDate = new Date();
            // TimeUnit truncates to whole days, so 60 days and 23 hours still counts as 60 and is
            // kept, while 61 days is rejected; abs makes a future timestamp count by its distance
            // too.
            long diffInMillis = Math.abs(currentDate.getTime() - entryDate.getTime());
            long diffInDays = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
            if (diffInDays > 60L) {
                return null;
            }
            
            // When isComparableVersionSmall holds for the cached version against the running SDK
            // version and the two strings differ, the entry counts as a miss and the app is
            // uploaded again.
            if (UtilityMethods.isComparableVersionSmall(sdkVersion, config.getBrowserstackSDK()) && !sdkVersion.equals(config.getBrowserstackSDK())) {
                return null;
            }
            // This is whatever updateMD5Hash stored under id, which uploadAppFile takes from the
            // response's app_url.
            return appId;
        } catch (Exception e) {
            // Logged only at debug level, so a corrupt cache leads quietly to a fresh upload.
            LOGGER.debug("Error in checking existing MD5 hash: {}", e.getMessage());
        }
        
        return null;
    }

    /**
     * Update or add a new MD5 hash entry
     * @param md5Hash The MD5 hash
     * @param appUrl The app URL
     */
    public static void updateMD5Hash(String md5Hash, String appUrl) {
        if (md5Hash == null || appUrl == null) {
            LOGGER.debug("MD5 hash or appUrl is null. md5Hash: {}, appUrl: {}", md5Hash, appUrl);
            return;
        }
        
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        
        try {
            // Create directory if it doesn't exist
            File browserstackDir = new File(UtilityMethods.homedir(), ".browserstack");
            if (!browserstackDir.exists()) {
                // The mkdirs result is not checked; if it fails, the FileWriter below throws and
                // the catch logs it.
                browserstackDir.mkdirs();
            }
            
            File hashFile = new File(browserstackDir, "appUploadMD5Hash.json");
            
            // Get current date
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String currentDate = sdf.format(new Date());
            
            // Create new entry
            JSONObject newEntry = new JSONObject();
            newEntry.put("id", appUrl);
            newEntry.put("timestamp", currentDate);
            newEntry.put("sdk_version", config.getBrowserstackSDK());
            
            JSONObject jsonObject;
            
            // Read existing file or create new one
            if (!hashFile.exists()) {
                jsonObject = new JSONObject();
            } else {
                JSONParser parser = new JSONParser();
                try (FileReader reader = new FileReader(hashFile)) {
                    jsonObject = (JSONObject) parser.parse(reader);
                }
            }
            
            // Update or add the entry
            jsonObject.put(md5Hash, newEntry);
            
            // Write back to file
            try (FileWriter writer = new FileWriter(hashFile)) {
                writer.write(jsonObject.toJSONString());
            }
        } catch (Exception e) {
            LOGGER.debug("Md5 hash couldn't get updated to local file due to error: {}", e.getMessage());
        }
    }

    /**
     * Resolves the app value for mobile sessions and stores it back into the config as a
     * single-entry map with key app. A platform run takes appUrl from the environment or system
     * properties. A top-level run whose app names a file with an allowed extension uploads it, or
     * reuses a cached upload, and uses the returned app_url. In both branches other keys such as
     * custom_id are left out of the stored map; with neither branch taken the config is unchanged.
     */
    private static BrowserStackConfig configureAppOptions(BrowserStackConfig browserStackConfig, String platformIndex) {
        HashMap<String, String> appOptions = browserStackConfig.getAppOptions();
        String appUrl = UtilityMethods.getPropertyfromEnvOrSystem("appUrl");
        HashMap<String, String> appObj = new HashMap<>();

        // The text "null" in any case counts as absent, just like an empty or unset value.
        if (platformIndex != null && appUrl != null && !appUrl.equalsIgnoreCase("null") && !appUrl.isEmpty()) {
            appObj.put("app", appUrl);
            browserStackConfig.setAppOptions(appObj);
        } else if (platformIndex == null && appOptions != null && appOptions.containsKey("app")) {
            String app = appOptions.get("app");
            // A value whose extension is not in VALID_APP_EXTENSIONS is used as is; for example a
            // value with no extension gives an empty extension and skips the upload.
            boolean appUploads = Arrays.asList(Constants.VALID_APP_EXTENSIONS)
                    .contains(FilenameUtils.getExtension(appOptions.get("app")));

            if (appUploads) {
                File file = new File(app);
                // A path that does not exist or is a directory falls back to custom_id when
                // present; otherwise the process exits with status 1.
                if (file.exists() && !file.isDirectory()) {
                    try {
                        JSONObject uploadResponse = uploadApp(appOptions, browserStackConfig, file);
                        LOGGER.info("app upload response: {}", uploadResponse);
                        // Without app_url, the error field is logged to both loggers and the JVM
                        // exits with status 1 before any test runs.
                        if (uploadResponse.get("app_url") != null) {
                            app = uploadResponse.get("app_url").toString();
                        } else {
                            LOGGER.error("App upload failed with error: {}", uploadResponse.get("error"));
                            STDOUT_LOGGER.info("App upload failed with error: {}", uploadResponse.get("error"));
                            System.exit(1);
                        }
                    } catch (IOException e) {
                        LOGGER.error("app upload failed, Terminating the session {}", e.toString());
                        System.exit(1);
                    }
                } else if (appOptions.containsKey("custom_id")) {
                    LOGGER.info("Invalid file path {}, Using custom_id as app value", app);
                    app = appOptions.get("custom_id");
                } else {
                    LOGGER.error("Invalid file path ...");
                    System.exit(1);
                }

            }

            appObj.put("app", app);
            browserStackConfig.setAppOptions(appObj);
            // appIdentifier only decorates the log line and is not stored; for example
            // appIdentifier "x" with app "y" logs [x:-y].
            String appIdentifier = appOptions.containsKey("appIdentifier") ? appOptions.get("appIdentifier") + ":" : "";
            LOGGER.info("Using app: [{}-{}]", appIdentifier, app);
        }
        
        return browserStackConfig;
    }

    /**
     * Loads the config singleton, rejects it without credentials, applies the log level and the
     * detected framework, resolves app options, then registers the shutdown work for the process
     * role. A top-level run always gets FinalExecution and signal handling. A platform run gets
     * PlatformProcessExecution only when patching is on, and no hook otherwise.
     */
    private static BrowserStackConfig initConfig(Instrumentation instrumentation) throws BrowserStackSDKException {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

        if (browserStackConfig.getUserName() == null || browserStackConfig.getAccessKey() == null) {
            // A BrowserStackSDKException makes runSdk's catch print the trace and exit with status
            // 1.
            throw new BrowserStackSDKException("Empty userName or accessKey");
        }

        if (browserStackConfig.getLogLevel() != null) {
            BrowserstackLoggerFactory.setLoggingLevel(browserStackConfig.getLogLevel());
        }

        // Detection failures, including Errors such as a missing class, are logged at debug level
        // and the detected framework is not set.
        try {
            browserStackConfig.setDetectedFramework(FrameworkDetectionUtils.getAutoDetectedFramework(instrumentation));
        } catch (Throwable ex){
            LOGGER.debug("Failed to detect framework: {}", ex.toString());
        }

        LOGGER.debug("JavaAgent Version {}", agentVersion);


        String platformIndex = null;

        // The environment takes precedence over the system property; only null is checked, so even
        // an empty environment value wins.
        if (System.getenv("platformIndex") != null) {
            platformIndex = System.getenv("platformIndex");
        } else {
            platformIndex = System.getProperty("platformIndex");
        }

        if (browserStackConfig.shouldPatch()) {
            // configureAppOptions may exit the JVM on a failed upload, which happens before any
            // shutdown hook below is registered.
            browserStackConfig = configureAppOptions(browserStackConfig, platformIndex);
            if (browserStackConfig.getFramework() != null && platformIndex == null) {
                LOGGER.info("Framework set to {}", browserStackConfig.getFramework());
            }

            if (platformIndex == null) {
                // Only the top-level run registers FinalExecution, so only it performs the
                // end-of-build cleanup.
                Runtime.getRuntime().addShutdownHook(new FinalExecution());
                ExitSignalHandler.register();
            } else {
                Runtime.getRuntime().addShutdownHook(new PlatformProcessExecution());
            }
        } else {
            if (platformIndex == null) {
                Runtime.getRuntime().addShutdownHook(new FinalExecution());
                ExitSignalHandler.register();
            }
        }
        return browserStackConfig;
    }

    /**
     * Scans each .jar entry of a classpath joined with the path separator and returns the version
     * from the last entry that matches, or "" when none does. Each JarFile is opened and closed
     * per entry; a jar path that cannot be opened throws IOException to the caller.
     */
    public static String getDependencyJarVersion(String classPath, String dependentJar, String dependentJarOldPath) throws IOException {
        String[] paths = classPath.split(File.pathSeparator);
        String dependentJarVersion = "";
        for (String path : paths) {
            // The extension check ignores case, so .JAR entries are scanned too; directories and
            // other entries are skipped.
            if (Files.getFileExtension(path).equalsIgnoreCase("jar")) {
                try (JarFile jar = new JarFile(path)) {
                    dependentJarVersion = extractClassPathJarVersion(jar, dependentJar, dependentJarOldPath, path, dependentJarVersion);
                }
            }
        }
        return dependentJarVersion;
    }

    /**
     * Returns a version for one classpath entry, or the incoming dependentJarVersion unchanged
     * when nothing matches, which lets callers chain calls and keep the last hit. A direct path
     * match takes the version from the path itself. Otherwise, for a surefire booter jar or a path
     * accepted by the constant's predicate, the manifest's Class-Path is searched and its last
     * matching jar entry supplies the version.
     */
    public static String extractClassPathJarVersion(JarFile jar, String dependentJar, String dependentJarOldPath, String path, String dependentJarVersion) {
        // Three forms are tried: the system-dependent path, the same path with each backslash
        // doubled, and the slash-separated form, so a Windows path written with escaped separators
        // still matches.
        if(path.contains(dependentJar)
                || path.contains(dependentJar.replace("\\", "\\\\"))
                || path.contains(dependentJarOldPath)
        ) {
            dependentJarVersion = UtilityMethods.getVersionNumber(path);
        } else {
            // A surefire booter jar carries the test classpath in its manifest Class-Path
            // attribute, so the dependency shows up only there.
            if(path.contains("surefirebooter")
                    ||
                    Constants.SHOULD_DECOMPILE_JAR_REGEX.test(path)) {
                try {
                    // getManifest returns null for a jar without a manifest; the
                    // NullPointerException that follows is caught below and only logged, and the
                    // version stays unchanged.
                    Manifest m = jar.getManifest();
                    Attributes attrs = m.getMainAttributes();
                    String classPath = attrs.getValue("Class-Path");
                    if (classPath != null) {
                        // Class-Path entries are space-separated relative URLs, which use forward
                        // slashes, so only the slash form dependentJarOldPath is checked here.
                        String[] classPathEntries = classPath.split(" ");
                        for(String classPathEntry : classPathEntries) {
                            if (
                                    Files.getFileExtension(classPathEntry).equalsIgnoreCase("jar") &&
                                            classPathEntry.contains(dependentJarOldPath)
                            ) {
                                dependentJarVersion = UtilityMethods.getVersionNumber(classPathEntry);
                            }
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.error("Error encountered while retrieving Dependency {} Version { }", dependentJar, e);
                }
            }

        }

        return dependentJarVersion;
    }

    /**
     * Performs the whole agent setup in order: version discovery, config load, run-id logging, hub
     * or turbo-scale URL selection, capability defaults, funnel event and Listener start,
     * PercyFactory and LocalFactory startup, an optional hand-off to platform runs, and finally
     * installing DriverServiceTransformer. Any Throwable is logged and stored as the global
     * exception message. Only a BrowserStackSDKException exits the JVM; other failures let the
     * application continue.
     */
    private static void runSdk(Instrumentation instrumentation) {
        String classPath = "";
        BrowserStackConfig browserStackConfig = null;

        try {
            // Setting the variable to false in any case disables the agent; String.valueOf turns
            // an unset variable into "null", which does not match.
            if (String.valueOf(System.getenv("BROWSERSTACK_PLUGIN_SDK_ENABLED")).equalsIgnoreCase("false")) {
                return;
            }
            FILE_DEBUG_LOGGER.debug("Running SDK with properties: {}", System.getProperties());
            FILE_DEBUG_LOGGER.debug("Running SDK with classpath: {}", JavaProperties.getClassPath());
            UtilityMethods.setBrowserstackEnabled(true);
            // classPath is reused after the loop for every getDependencyJarVersion lookup.
            classPath = JavaProperties.getClassPath();
            String[] paths = classPath.split(File.pathSeparator);

            String seleniumVersion = "";

            for (String path : paths) {
                if (Files.getFileExtension(path).equalsIgnoreCase("jar")) {
                    JarFile jar = new JarFile(path);
                    instrumentation.appendToSystemClassLoaderSearch(jar);
                    // Because the fallback argument is the version found so far,
                    // remoteDriverVersion is empty only while no earlier jar has matched and this
                    // one misses the remote-driver form. Once any version is found, later jars are
                    // checked only against the remote-driver form.
                    String remoteDriverVersion = extractClassPathJarVersion(jar, UtilityMethods.getSystemIndependentPath("org", "seleniumhq", "selenium", "selenium-remote-driver"), "org/seleniumhq/selenium/selenium-remote-driver", path, seleniumVersion);
                    if (remoteDriverVersion.isEmpty()) {
                        // falls back to the dotted and selenium-java coordinates, each step keeping the previous result
                        String dottedRemoteDriverVersion = extractClassPathJarVersion(jar, UtilityMethods.getSystemIndependentPath("org.seleniumhq.selenium", "selenium-remote-driver"), "org.seleniumhq.selenium/selenium-remote-driver", path, seleniumVersion);
                        String seleniumJavaVersion = extractClassPathJarVersion(jar, UtilityMethods.getSystemIndependentPath("org","seleniumhq", "selenium","selenium-java"), "org/seleniumhq/selenium/selenium-java",path, dottedRemoteDriverVersion);
                        seleniumVersion = extractClassPathJarVersion(jar, UtilityMethods.getSystemIndependentPath("org.seleniumhq.selenium", "selenium-java"), "org.seleniumhq.selenium/selenium-java", path, seleniumJavaVersion);
                    } else {
                        seleniumVersion = remoteDriverVersion;
                    }
                }
            }

            // Each dependency is looked up by the slash-path form first and by the dotted group
            // form only when that finds nothing.
            String appiumVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io", "appium", "java-client"), "io/appium/java-client");
            if (appiumVersion.isEmpty()) {
                appiumVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io.appium", "java-client"), "io.appium/java-client");
            }
            String playwrightVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("com", "microsoft", "playwright", "playwright"), "com/microsoft/playwright/playwright");
            if (playwrightVersion.isEmpty()) {
                playwrightVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("com.microsoft.playwright", "playwright"), "com.microsoft.playwright/playwright");
            }

            // Version logs are written only in the top-level run, not once per platform run.
            if (UtilityMethods.getPropertyfromEnvOrSystem("platformIndex").isEmpty()) {

                LOGGER.info("Selenium version detected - {}", seleniumVersion);

                LOGGER.info("Appium version detected - {}", appiumVersion);

                if (!UtilityMethods.isNullOrEmpty(playwrightVersion)) {
                    LOGGER.info("Playwright version detected - {}", playwrightVersion);
                }

                if (
                        UtilityMethods.isNullOrEmpty(seleniumVersion) &&
                                UtilityMethods.isNullOrEmpty(appiumVersion) &&
                                UtilityMethods.isNullOrEmpty(playwrightVersion)
                ){
                    LOGGER.debug("No selenium, appium or playwright found. Classpath is " + classPath);
                }
            }

            // The old-style form "junit/junit/" ends in a slash, so a path such as junit/junit-dep
            // does not match it.
            String junit4Version = getDependencyJarVersion(classPath,UtilityMethods.getSystemIndependentPath("", "junit", "junit", ""), "junit/junit/");
            // JUnit 5 is matched by the bare artifact name, so any classpath entry containing
            // junit-jupiter-api counts.
            String junit5Version = getDependencyJarVersion(classPath,"junit-jupiter-api", "junit-jupiter-api");
            // A missing username or access key throws here and exits through the catch; the
            // versions found above are stored in the config only after this returns.
            browserStackConfig = initConfig(instrumentation);


            UtilityMethods.logToFileAndConsole(String.format("SDK run started with id: %s", browserStackConfig.getSDKRunId()), LOGGER);

            setUncaughtExceptionHandler(browserStackConfig);

            // Stored on the config singleton so later steps, such as the W3C check below, read
            // them from there.
            browserStackConfig.setSeleniumVersion(seleniumVersion);
            browserStackConfig.setAppiumVersion(appiumVersion);
            browserStackConfig.setJunit4Version(junit4Version);
            browserStackConfig.setJunit5Version(junit5Version);
            browserStackConfig.getFrameworkVersionMap().put("playwright", playwrightVersion);
            String cucumberVersion = getDependencyJarVersion(classPath,UtilityMethods.getSystemIndependentPath("io", "cucumber", "cucumber-core"), "io/cucumber/cucumber-core");
            if (cucumberVersion.isEmpty()) {
                cucumberVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io.cucumber", "cucumber-core"), "io.cucumber/cucumber-core");
            }
            browserStackConfig.getFrameworkVersionMap().put("cucumber", cucumberVersion);

            String surefireVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("org", "apache", "maven", "surefire", "surefire-api"), "org/apache/maven/surefire/surefire-api");
            if (surefireVersion.isEmpty()) {
                surefireVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("org.apache.maven.surefire", "surefire-api"), "org.apache.maven.surefire/surefire-api");
            }
            browserStackConfig.getFrameworkVersionMap().put("surefire-api", surefireVersion);

            String serenityVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-core"), "net/serenity-bdd/serenity-core");

            if (serenityVersion.isEmpty()) {
                serenityVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-core"), "net.serenity-bdd/serenity-core");
            }
            browserStackConfig.getFrameworkVersionMap().put("serenity", serenityVersion);

            String gaugeVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("com", "thoughtworks", "gauge", "gauge-java"), "com/thoughtworks/gauge/gauge-java");
            if (gaugeVersion.isEmpty()) {
                gaugeVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("com.thoughtworks.gauge", "gauge-java"),"com.thoughtworks.gauge/gauge-java");
            }
            browserStackConfig.getFrameworkVersionMap().put("gauge", gaugeVersion);
            
            String serenityBrowserstackVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-browserstack"), "net/serenity-bdd/serenity-browserstack");
            if (serenityBrowserstackVersion.isEmpty()) {
                serenityBrowserstackVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-browserstack"), "net.serenity-bdd/serenity-browserstack");
            }
            browserStackConfig.getFrameworkVersionMap().put("serenity-browserstack", serenityBrowserstackVersion);

            // Bootstrapped before hub allocation; later branches skip PercyFactory and
            // LocalFactory startup while the CLI reports running, and hand framework setup to it
            // instead.
            SdkCLI.bootstrap();

            if(browserStackConfig != null && browserStackConfig.shouldPatch()) {
                if (browserStackConfig.isTurboScaleSession()) {
                    HashMap<String, String> turboScaleUrls = AtsUtilityMethods.getTurboScaleHubUrls(browserStackConfig.getTurboScaleOptions());
                    // A turbo-scale session needs both hub URLs; an empty map or either URL empty
                    // exits with status 1.
                    if (turboScaleUrls.isEmpty() || turboScaleUrls.get("atsHubUrl").equals("") || turboScaleUrls.get("atsPlaywrightHubUrl").equals("")) {
                        LOGGER.error("Unable to find hub to run session on.");
                        System.exit(1);
                    }
                    String hubUrl = turboScaleUrls.get("atsHubUrl");
                    String playwrightHubUrl = turboScaleUrls.get("atsPlaywrightHubUrl");
                    // The same hub URL goes into both the HTTPS and HTTP constants, replacing the
                    // defaults for the whole process because the fields are static.
                    Constants.HTTPS_HUB_URL = hubUrl;
                    Constants.HTTP_HUB_URL = hubUrl;
                    Constants.PLAYWRIGHT_HUB_URL = playwrightHubUrl;
                    UtilityMethods.setHubUrl(Constants.HTTPS_HUB_URL);
                } else {
                    HubAllocatorUtils.allocateHub();
                }
            }

            // putIfAbsent keeps any value the user already set for these capabilities.
            if(browserStackConfig.getCapabilities() != null) {
                String hostName = UtilityMethods.getHostName();
                if(!hostName.isEmpty()){
                    browserStackConfig.getCapabilities().putIfAbsent("browserstack.hostName", hostName);
                }
                if (browserStackConfig.getFramework() != null) {
                    browserStackConfig.getCapabilities().putIfAbsent(
                            "browserstackSDK", browserStackConfig.getBrowserstackSDK()
                    );
                }
            }

            // W3C mode is turned off when isComparableVersionSmall holds for the detected Selenium
            // version against 3.4.0.
            if(UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.4.0")){
                browserStackConfig.setUseW3C(false);
            }

            // From here an empty platformIndex marks the top-level run: only that run sends the
            // SDKTestAttempted funnel event and starts the Listener.
            String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
            if (platformIndex.isEmpty()) {
                FunnelInstrumentation.setBrowserStackConfig(browserStackConfig);
                FunnelInstrumentation.sendSDKEvent("SDKTestAttempted", false, null);
            }

            if(browserStackConfig != null) {
                if(browserStackConfig.getDebugCapture()) {
                    LOGGER.info("Project and debug logs are captured by default. To disable, set disableAutoCaptureLogs: true in config.");
                }
                if(platformIndex.isEmpty()) {
                    Listener.getInstance().onStart(browserStackConfig);
                }
                // Accessibility capabilities are removed unless the session qualifies, so they do
                // not stay in the shared capabilities for other sessions.
                if(!AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)){
                    browserStackConfig.getCapabilities().remove("accessibility");
                    browserStackConfig.getCapabilities().remove("accessibilityOptions");
                }
                if(!SdkCLI.getInstance().isRunning()){
                        // PercyFactory starts only when the CLI is not running, percy is on or
                        // auto-enabled, and this is the top-level run.
                        if ((UtilityMethods.castNullToBoolean(browserStackConfig.getPercy()) || browserStackConfig.getPercyAutoEnabled()) &&
                                UtilityMethods.isNullOrEmpty(platformIndex)) {
                            LOGGER.info("Starting Percy......");
                            // A missing or empty options map is replaced with a fresh empty map,
                            // so createInstance receives a non-null map.
                            if(browserStackConfig.getPercyOptions() == null || browserStackConfig.getPercyOptions().size() <= 0) {
                                browserStackConfig.setPercyOptions(new HashMap<>());
                            }
                            PercyFactory
                                    .createInstance(browserStackConfig.getPercyOptions());
                        }
                }
            }

            // With patching off, handleBrowserstackAutomationFalse runs and the patching-only
            // block below is skipped; the transformer is still installed afterwards.
            if (browserStackConfig != null && !browserStackConfig.shouldPatch()) {
                UtilityMethods.handleBrowserstackAutomationFalse(browserStackConfig);
            }

            if (browserStackConfig != null && browserStackConfig.shouldPatch()) {
                // Local starts under the same conditions as Percy, CLI not running and top-level
                // run, here with browserstackLocal enabled.
                if (!SdkCLI.getInstance().isRunning() && UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())
                && (platformIndex == null || platformIndex.isEmpty())){
                    if(browserStackConfig.getBrowserStackLocalOptions() == null || browserStackConfig.getBrowserStackLocalOptions().size() <= 0) {
                        browserStackConfig.setBrowserStackLocalOptions(new HashMap<>());
                    }
                    HashMap<String, Object> localOptions = browserStackConfig.getBrowserStackLocalOptions();
                    // When skipBinaryInitialisation is set, startup is skipped; otherwise the
                    // access key is added to the options before LocalFactory.createInstance.
                    if (UtilityMethods.isTrue(localOptions.get("skipBinaryInitialisation"))) {
                        LOGGER.debug("Skipping BrowserStack Local initialization as requested");
                    } else {
                        localOptions.put("key", browserStackConfig.getAccessKey());
                        LOGGER.info("Starting BrowserStack Local......");
                        LocalFactory
                                .createInstance(browserStackConfig.getBrowserStackLocalOptions());
                    }
                }
                // Called for both run roles; the method sets nothing without platformIndex.
                setParallelThreadCountForGenericSDK(browserStackConfig);

                BrowserStackConfig config = browserStackConfig;
                int status = 0;
                String platformIndexStr = System.getenv("platformIndex") != null ? System.getenv("platformIndex")
                        : System.getProperty("platformIndex");
                // Closes the SDK_SETUP measurement that aroundStartAgent opened; ending it here
                // means it is recorded even when the branch below exits the JVM.
                PerformanceTester.end(Events.SDK_SETUP.toString(), Events.SDK_SETUP.toString() + ":start", Events.SDK_SETUP.toString() + ":end", true, null, null);

                // The hand-off happens only in the top-level run, with platforms configured, when
                // the framework is unset or its lowercased name contains none of
                // SUPPORTED_FRAMEWORKS. Example: if the list holds "testng", a framework of
                // "TestNG" skips this block and the tests run in this JVM.
                if (platformIndexStr == null &&
                        config.getPlatforms() != null && (config.getFramework() == null
                        || Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).noneMatch(f -> config.getFramework().toLowerCase().contains(f)))) {
                    // status is passed by value, so the spawned work cannot change it; the final
                    // status comes from getExitCodeList instead.
                    ThreadUtils.spawnThreadsForPlatformIndex(status, config);
                    TestOrchestrationUtils.getInstance().stopAbortBuildOnFailureRunner();

                    if (config.getExitCodeList() != null)
                        status = config.getExitCodeList();

                    UtilityMethods.mergeReporterFiles(false);
                    UtilityMethods.invokeMavenGoal();
                    UtilityMethods.cleanupGradleMConfig();
                    // System.exit runs the registered shutdown hooks, including FinalExecution,
                    // before the JVM ends.
                    System.exit(status);
                }
            }

            // Reached by platform runs, framework-driven top-level runs and runs with patching
            // off.
            DriverServiceTransformer driverServiceTransformer = new DriverServiceTransformer();
            driverServiceTransformer.init(browserStackConfig);

            // Only logs whether HttpCommandExecutor was already loaded; addTransformer alone
            // affects only classes loaded after it is added.
            for (Class clazz : instrumentation.getAllLoadedClasses()) {
                if (clazz.getName().equals("org.openqa.selenium.remote.HttpCommandExecutor")) {
                    LOGGER.debug("HttpCommandExecutor class already loaded");
                    break;
                }
            }

            // The second argument tells the JVM whether this transformer may retransform already
            // loaded classes, and here it follows the auto-detect setting.
            instrumentation.addTransformer(driverServiceTransformer, BrowserStackConfig.getInstance().isAutoDetectFramework());
            FrameworkDetectionUtils.retransformClasses(instrumentation);

            // With the CLI running, test and automation framework setup is delegated to it once
            // the transformer is in place.
            if(SdkCLI.getInstance().isRunning()) {
                SdkCLI.getInstance().setupTestFramework();
                SdkCLI.getInstance().setupAutomationFramework();
            }
        } catch (Throwable t) {
            LOGGER.error(String.format("Something went wrong - %s", UtilityMethods.getStackTraceAsString(t)));
            if (browserStackConfig != null) {
                browserStackConfig.setGlobalExceptionMessage(t.getMessage());
            }

            // Only a BrowserStackSDKException is fatal here; every other failure is logged and
            // recorded on the config.
            if (t instanceof BrowserStackSDKException) {
                t.printStackTrace();
                System.exit(1);
            }
        }
    }

    private static Object aroundStartAgent(String agentArgs, Instrumentation instrumentation, ProceedingJoinPoint pjp) {
        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        Method method = methodSignature.getMethod();
        Measured annotation = method.getAnnotation(Measured.class);

        String event = annotation.event().toString();
        // An empty event name falls back to the method name, so labels are never just ":start".
        if(UtilityMethods.isNullOrEmpty(annotation.event().toString())) {
            event = methodSignature.getName();
        }

        Stage stage = annotation.stage();
        String hookType = annotation.hookType();
        String startTime = event + ":start";
        String endTime = event + ":end";
        // Computed for every stage but used only by SINGLE.
        String finalEvent = MeasureAspect.getRandomizedLabel(event);

        Object obj = new Object();

        try{
            if(stage == Stage.START) {
                PerformanceTester.mark(startTime);
                runSdk(instrumentation);
                obj = null;
            } else if (stage == Stage.STOP) {
                runSdk(instrumentation);
                obj = null;
                PerformanceTester.end(event, startTime, endTime, true, null, hookType);
            } else if (stage == Stage.SINGLE) {
                startTime = finalEvent + ":start";
                endTime = finalEvent + ":end";
                PerformanceTester.mark(startTime);
                runSdk(instrumentation);
                obj = null;
                PerformanceTester.end(event, startTime, endTime, true, null, hookType);
            }
        } catch (Exception exception) {
            MeasureAspect.getPerformanceTesterLogger()
                    .debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(exception));
            // A failure is recorded as an unsuccessful end carrying the exception message, and the
            // exception is not rethrown.
            PerformanceTester.end(event, startTime, endTime, false, exception.getMessage(), hookType);
        }

        return obj;
    }

    /**
     * Same timing logic as aroundStartAgent, but it runs uploadAppFile and returns its JSON.
     * uploadApp is SINGLE, so each upload gets its own randomized start and end labels.
     */
    private static Object aroundUploadApp(HashMap<String, String> appOptions, BrowserStackConfig browserStackConfig, File file, ProceedingJoinPoint pjp) {
        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        Method method = methodSignature.getMethod();
        Measured annotation = method.getAnnotation(Measured.class);

        String event = annotation.event().toString();
        if(UtilityMethods.isNullOrEmpty(annotation.event().toString())) {
            event = methodSignature.getName();
        }

        Stage stage = annotation.stage();
        String hookType = annotation.hookType();
        String startTime = event + ":start";
        String endTime = event + ":end";
        String finalEvent = MeasureAspect.getRandomizedLabel(event);

        // Stays a plain Object if the body throws an Exception or no stage matches; uploadApp's
        // cast to JSONObject relies on the body having run.
        Object obj = new Object();

        try{
            if(stage == Stage.START) {
                PerformanceTester.mark(startTime);
                obj = uploadAppFile(appOptions, browserStackConfig, file);
            } else if (stage == Stage.STOP) {
                obj = uploadAppFile(appOptions, browserStackConfig, file);
                PerformanceTester.end(event, startTime, endTime, true, null, hookType);
            } else if (stage == Stage.SINGLE) {
                startTime = finalEvent + ":start";
                endTime = finalEvent + ":end";
                PerformanceTester.mark(startTime);
                obj = uploadAppFile(appOptions, browserStackConfig, file);
                PerformanceTester.end(event, startTime, endTime, true, null, hookType);
            }
        } catch (Exception exception) {
            MeasureAspect.getPerformanceTesterLogger()
                    .debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(exception));
            PerformanceTester.end(event, startTime, endTime, false, exception.getMessage(), hookType);
        }

        return obj;
    }

    /**
     * Uploads the app file as a multipart form to the app-automate upload endpoint with basic
     * auth, unless the MD5 cache already holds an app for the same bytes. On a cache hit it
     * returns a response holding only app_url, with no network call. A response with app_url is
     * written back to the cache. Every failure, including a body that is not JSON, logs and exits
     * the JVM with status 1.
     */
    private static JSONObject uploadAppFile(HashMap<String, String> appOptions, BrowserStackConfig browserStackConfig, File file) {
    try {
    String md5Hash = computeMd5Hash(file);
    String existingAppUrl = checkMd5Hash(md5Hash);

    // A cache hit means the same file was uploaded within 60 days by an SDK version the cache
    // accepts, so the stored id is reused.
    if (existingAppUrl != null) {
        LOGGER.info("App already uploaded with md5 hash Id: {}", existingAppUrl);
        JSONObject response = new JSONObject();
        response.put("app_url", existingAppUrl);
        return response;
    }

    HashMap<String, String> proxySettings = browserStackConfig.getProxySettings();
    String customId = "";

    // custom_id appears in the log line and is also sent as its own form field below.
    if (appOptions.containsKey("custom_id")) {
        customId = ", custom_id:" + appOptions.get("custom_id");
    }

    LOGGER.info("uploading app {}{} to browserstack", appOptions.get("app"), customId);

    String url = "https://api-cloud.browserstack.com/app-automate/upload";
    String bsAuth = Credentials.basic(browserStackConfig.getUserName(), browserStackConfig.getAccessKey());
    MediaType mediaType = MediaType.parse("file/*");
    OkHttpClient uploadClient = FunnelInstrumentation.getHttpClient(proxySettings);

    MultipartBody.Builder multipartBody = new MultipartBody.Builder();
    if (appOptions.containsKey("custom_id")) {
        multipartBody.addFormDataPart("custom_id", appOptions.get("custom_id"));
    }
    // This build result is discarded; the request below calls build again on the same builder,
    // which already holds the custom_id, type and file parts.
    multipartBody
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
            .build();

    Request request = new Request.Builder()
            .url(url)
            .post(multipartBody.build())
            .addHeader("Authorization", bsAuth)
            .addHeader("Content-Type", "multipart/form-data")
            .build();

    // The call runs synchronously on the setup thread; string() below reads the body to its end
    // and closes it.
    Response response = uploadClient.newCall(request).execute();
    JSONObject uploadJSONObject = new JSONObject();

        String responseBody = response.body().string();
        JSONParser parser = new JSONParser();
        try {
            uploadJSONObject = (JSONObject) parser.parse(responseBody);
            // Only responses carrying app_url update the cache; any other response is returned as
            // is, and configureAppOptions exits on it.
            if (uploadJSONObject.containsKey("app_url")) {
                updateMD5Hash(md5Hash, (String) uploadJSONObject.get("app_url"));
            }
        } catch (ParseException e) {
            LOGGER.error("Error during App upload");
            // A body that is not JSON, such as an HTML error page, ends the run with status 1.
            System.exit(1);
        }

    return uploadJSONObject;
    } catch (Throwable e) {
    // Catches IO and network failures alike, so the JVM exits with status 1 before
    // configureAppOptions sees a result.
    LOGGER.error("app upload failed, Terminating the session {}", e.toString());
    System.exit(1);
    }
    // Reached only if the try block neither returns nor ends the JVM, since each failure path in
    // it calls System.exit.
    return new JSONObject();
    }

    /**
     * Shutdown hook for a platform run. It flushes batched observability requests, then writes
     * this platform's reporters map and a summary JSON into files named after platformIndex plus
     * .json, under directories taken from properties. The summary holds platform fields, per-test
     * exception details, the global exception, product usage and orchestration data. Drivers are
     * quit and the CLI is stopped afterwards, and a failure in one stage is logged while the later
     * stages still run.
     */
    static class PlatformProcessExecution extends Thread {

        @Override
        public void run() {
            try {
                BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
                // Batched requests are flushed first, Serenity before Global, before any report
                // file is written or driver quit.
                ObservabilityUtilityMethods.processBatchedRequests("Serenity");
                ObservabilityUtilityMethods.processBatchedRequests("Global");
                String threadIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                String reportDirectory = UtilityMethods.getPropertyfromEnvOrSystem("browserstackErrorReportsDirectory");
                JSONObject tests = new JSONObject();
                // platformIndex must parse as an integer; otherwise Integer.valueOf throws and the
                // outer catch skips the whole report, leaving only the driver quit and CLI stop.
                if (browserStackConfig.getExceptionDetails().containsKey(Integer.valueOf(threadIndex))) {
                    tests.putAll((Map) browserStackConfig.getExceptionDetails().get(Integer.valueOf(threadIndex)));
                }

                JSONObject jsonObject = new JSONObject();
                Platform platform = browserStackConfig.getPlatforms().get(Integer.valueOf(threadIndex));
                String reportersDirectory = UtilityMethods.getPropertyfromEnvOrSystem("browserStackDataFile");

                try {
                    JSONObject reporters = new JSONObject();
                    // The reporters file is written only when the map is non-empty, so a missing
                    // file means no reporter data.
                    if (UtilityMethods.getReportersMap().size() > 0) {
                        reporters.putAll(UtilityMethods.getReportersMap());

                        // An unset browserStackDataFile makes Paths.get throw, and the inner catch
                        // ignores that.
                        try (PrintWriter out = new PrintWriter(new FileWriter(Paths.get(reportersDirectory, threadIndex + ".json").toAbsolutePath().toString()))) {
                            out.write(reporters.toString());
                        } catch (Throwable ignored) {
                            // a failed write of the reporters data is not reported
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.error("Error in writing reporter data to temp file: {}", reportersDirectory);
                }

                // Each platform field is added only when set, so an absent field is left out of
                // the JSON rather than written as null.
                if (platform.getOs() != null) {
                    jsonObject.put("os", platform.getOs());
                }

                if (platform.getDevice() != null) {
                    jsonObject.put("deviceName", platform.getDevice());
                }

                if (platform.getOsVersion() != null) {
                    jsonObject.put("osVersion", platform.getOsVersion());
                }

                if (platform.getCapabilities() != null && platform.getCapabilities().get("platformVersion") != null) {
                    // platformVersion comes from the platform's capabilities and is stored in its
                    // string form.
                    jsonObject.put("platformVersion", String.valueOf(platform.getCapabilities().get("platformVersion")));
                }

                if (platform.getBrowser() != null) {
                    jsonObject.put("browser", platform.getBrowser());
                }

                if (platform.getBrowserVersion() != null) {
                    jsonObject.put("browserVersion", platform.getBrowserVersion());
                }

                jsonObject.put("tests", tests);
                // This is the message runSdk stored when setup failed, and it is null when setup
                // succeeded.
                jsonObject.put("globalException", browserStackConfig.getGlobalExceptionMessage());
                jsonObject.put("productUsage", this.getProductUsage());
                jsonObject.put("testOrchestration", TestOrchestrationUtils.getInstance().getDataToSave());

                try (PrintWriter out = new PrintWriter(new FileWriter(Paths.get(reportDirectory, threadIndex + ".json").toAbsolutePath().toString()))) {
                    out.write(jsonObject.toString());
                } catch (Throwable e) {
                    LOGGER.error("Error in writing reporter data to temp file: {}", e.toString());
                }
                // Commits performance data after the report write attempt, and is skipped if
                // anything earlier in this block threw.
                PerformanceTester.commit();
            } catch (Throwable e) {
                LOGGER.error("Error in writing reporter data to temp file: {}", e.toString());
            }

            try {
                // Kept in its own try so the driver quit is attempted even when writing the report
                // failed.
                UtilityMethods.quitAllActiveWebDrivers();
            } catch (Throwable e) {
                LOGGER.error(String.format("Error in writing reporter data to temp file: %s", e.toString()));
            }
            // the child's own CLI ends with it
            SdkCLI.getInstance().stop();

        }

        /**
         * Wraps the UsageStats data under testObservability; the result becomes productUsage in
         * the report.
         */
        public JSONObject getProductUsage() {
            LOGGER.trace("getProductUsage: Saving data for Product usage");
            JSONObject usageJsonObject = new JSONObject();
            usageJsonObject.put("testObservability", UsageStats.getInstance().getDataToSave());
            return usageJsonObject;
        }
    }

    /**
     * Shutdown hook for the top-level run that ends the build. It notifies the Listener, stops the
     * CLI and any PercyFactory or LocalFactory instance, finishes performance data, sends the
     * build-end funnel event and logs. When patching is on it also deletes Cucumber JSON reports,
     * generates CI artifacts from the build's sessions and quits the remaining drivers. run is
     * measured as SDK_CLEANUP through aroundRun.
     */
    static class FinalExecution extends Thread {
        private static JoinPoint.StaticPart RUN_PART;

        static {
            Factory factory = new Factory("BrowserStackJavaAgent.java", FinalExecution.class);
            RUN_PART = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "run", "com.browserstack.BrowserStackJavaAgent$FinalExecution", "", "",
                            "", "void"), 639);
        }

        @Override
        @Measured(event = Events.SDK_CLEANUP, stage = Stage.SINGLE)
        public void run() {
            // runs the cleanup through the performance measurement advice
            JoinPoint joinPoint = Factory.makeJP(RUN_PART, this, this);
                // Exceptions from cleanup are caught in aroundRun, so the hook thread ends
                // normally.
                aroundRun((ProceedingJoinPoint) joinPoint);
        }

        /**
         * Completes the Listener before stopping the CLI and the helper instances, and finishes
         * performance data before sending logs. With patching off it ends after the Gradle config
         * cleanup.
         */
        private static void runFinalExecution() {
            LOGGER.debug("Starting final execution");
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            Listener.getInstance().onComplete(browserStackConfig);
            SdkCLI.getInstance().stop();
            // Either helper may never have been created, since runSdk starts them only under
            // certain conditions, hence the null checks.
            if(PercyFactory.getInstance() != null) {
                PercyFactory.getInstance().stop();
            }

            if (LocalFactory.getInstance() != null) {
                LocalFactory.getInstance().stop();
            }

            PerformanceTester.finish();
            FileUploader.postRunCleanUp();
            FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false, "BSTACK_BUILD_END");
            UtilityMethods.sendLogs(browserStackConfig);
            UtilityMethods.cleanupGradleMConfig();

            // Everything below needs a patched session; with patching off the cleanup ends here.
            if(!browserStackConfig.shouldPatch()) {
                return;
            }

            if (UtilityMethods.getReportersMap() != null) {
                CucumberUtilityMethods.deleteCucumberJSONReports((Map) UtilityMethods.getReportersMap().get("json"));
            }

            UtilityMethods.printNudgeLocalNotSetError();
            ArrayList<String> buildDetails;
                if (browserStackConfig.isTurboScaleSession()) {
                    buildDetails = AtsUtilityMethods.getTurboScaleBuildDetails();
                } else {
                    buildDetails = UtilityMethods.getBuildDetails();
                }
                String sessionsId = null;
                String buildId = "";
                // Build details are used only when exactly two values come back, session id first
                // and build id second; any other shape leaves sessionsId null and skips artifacts.
                if (buildDetails != null && buildDetails.size() == 2) {
                    sessionsId = buildDetails.get(0);
                    buildId = buildDetails.get(1);
                }

                try {
                    // Artifacts are generated only when getCiInfo reports a build number; failures
                    // are logged at debug level and do not stop the cleanup.
                    if (sessionsId != null && UtilityMethods.getCiInfo().get("build_number") != null) {
                        JSONArray sessionsFromBuild = UtilityMethods.getSessionsList(sessionsId);
                        if (sessionsFromBuild != null) {
                            UtilityMethods.generateCIArtifacts(sessionsFromBuild , buildId);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Exception during artifacts generation", e);
                }

            // Drivers still registered are printed and then quit, after artifact generation has
            // read the sessions.
            BrowserStackDriverMap.printAllDrivers();
            UtilityMethods.quitAllActiveWebDrivers();
            TestOrchestrationUtils.getInstance().cleanTempDirs();
            // Matches the start line logged in runSdk and pairs the run id with the testhub id
            // from the environment or properties.
            UtilityMethods.logToFileAndConsole(String.format("SDK run ended for id: %s, testhub id: %s", browserStackConfig.getSDKRunId(),
                    UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID")), LOGGER);

        }

        /**
         * Same timing wrapper as aroundUploadApp, applied to runFinalExecution. run is SINGLE, so
         * a randomized label spans the whole cleanup, and an Exception ends it as a failed
         * measurement instead of leaving the hook.
         */
        private static Object aroundRun(ProceedingJoinPoint pjp) {
            MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
            Method method = methodSignature.getMethod();
            Measured annotation = method.getAnnotation(Measured.class);

            String event = annotation.event().toString();
            if(UtilityMethods.isNullOrEmpty(annotation.event().toString())) {
                event = methodSignature.getName();
            }

            Stage stage = annotation.stage();
            String hookType = annotation.hookType();
            String startTime = event + ":start";
            String endTime = event + ":end";
            String finalEvent = MeasureAspect.getRandomizedLabel(event);

            Object obj = new Object();

            try{
                if(stage == Stage.START) {
                    PerformanceTester.mark(startTime);
                    runFinalExecution();
                    obj = null;
                } else if (stage == Stage.STOP) {
                    runFinalExecution();
                    obj = null;
                    PerformanceTester.end(event, startTime, endTime, true, null, hookType);
                } else if (stage == Stage.SINGLE) {
                    startTime = finalEvent + ":start";
                    endTime = finalEvent + ":end";
                    PerformanceTester.mark(startTime);
                    runFinalExecution();
                    obj = null;
                    PerformanceTester.end(event, startTime, endTime, true, null, hookType);
                }
            } catch (Exception exception) {
                MeasureAspect.getPerformanceTesterLogger()
                        .debug("Exception in marking performance status: {}", UtilityMethods.getStackTraceAsString(exception));
                PerformanceTester.end(event, startTime, endTime, false, exception.getMessage(), hookType);
            }

            // run discards this value.
            return obj;
        }
    }
}
