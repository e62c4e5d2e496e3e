/*
 * spawnThreadsForPlatformIndex restarts the current program once per configured platform. It
 * rebuilds the launch command from java.home, the JVM's input arguments, the classpath and
 * sun.java.command, then starts one child per platform index, each watched by its own thread. The
 * children share three temporary folders passed by env: error reports, reporter data and
 * orchestration data. Once every child ends, their exit codes are in the config, and readReports
 * folds each report into the config's exception details and platformReports.
 */
package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOrchestration.TestOrchestrationUtils;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs this same JVM command once per platform of browserstack.yml, as child JVMs with env platformIndex. */
public class ThreadUtils {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(ThreadUtils.class);
    /**
     * This list is static and never cleared, so reports from repeated runs in one JVM accumulate;
     * getPlatformReports hands out this live list.
     */
    private static final JSONArray platformReports = new JSONArray();

    public static void spawnThreadsForPlatformIndex(int status, BrowserStackConfig config) {
        try {
            File reportsDir = Files.createTempDirectory("browserstack-reports").toFile();
            File dataDir = Files.createTempDirectory("browserstack-data").toFile();
            File orchestrationDir = Files.createTempDirectory("browserstack-orchestration").toFile();
            // Also set as a system property in the parent, so UtilityMethods.mergeReporterFiles
            // finds the folder the children write to, unless the parent's environment already sets
            // that name.
            System.setProperty("browserStackDataFile", dataDir.getAbsolutePath());
            // Started before any child, on the same folder every child receives as
            // BROWSERSTACK_TEST_ORCHESTRATION_DATA_DIR.
            TestOrchestrationUtils.getInstance().startAbortBuildOnFailureRunner(orchestrationDir.getAbsolutePath());

            List<String> command = new ArrayList<>();
            command.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
            // Input arguments are the JVM options, such as -javaagent, so each child runs with the
            // same agent and flags.
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            String[] main = System.getProperty("sun.java.command").split(" ");
            // The first word of sun.java.command is the main class or, for a jar launch, the jar
            // path: "app.jar --x" becomes -jar app.jar --x.
            if (main[0].endsWith(".jar")) {
                command.add("-jar");
            }
            command.addAll(Arrays.asList(main));

            List<Thread> threads = new ArrayList<>();
            for (int index = 0; index < config.getPlatforms().size(); index++) {
                ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
                for (String name : System.getProperties().stringPropertyNames()) {
                    if (name.startsWith("BROWSERSTACK_")) {
                        // what the build start set (TestHub build, accessibility token) reaches the children
                        builder.environment().put(name, System.getProperty(name));
                    }
                }
                // UtilityMethods.getRunningPlatformIndex reads this first: with three platforms
                // the children get 0, 1 and 2.
                builder.environment().put("platformIndex", String.valueOf(index));
                if (config.getAppOptions() != null && config.getAppOptions().get("app") != null) {
                    // the app the parent uploaded (or its custom_id): the children don't upload again
                    builder.environment().put("appUrl", config.getAppOptions().get("app"));
                }
                builder.environment().put("browserstackErrorReportsDirectory", reportsDir.getAbsolutePath());
                builder.environment().put("browserStackDataFile", dataDir.getAbsolutePath());
                builder.environment().put("BROWSERSTACK_TEST_ORCHESTRATION_DATA_DIR", orchestrationDir.getAbsolutePath());
                int platformIndex = index;
                Thread thread = new Thread(() -> {
                    try {
                        // Each watcher thread blocks on its own child, so all platforms run at
                        // once. A child that cannot start counts as exit code 1.
                        int exitCode = builder.start().waitFor();
                        LOGGER.debug("Platform {} ended with exit code {}", platformIndex, exitCode);
                        config.addExitCode(exitCode);
                    } catch (Exception e) {
                        LOGGER.error("Unable to run platform {}: {}", platformIndex, UtilityMethods.getStackTraceAsString(e));
                        config.addExitCode(1);
                    }
                });
                threads.add(thread);
                thread.start();
            }
            // Joining every watcher first means each child has exited, so its report file is
            // complete before it is read.
            for (Thread thread : threads) {
                thread.join();
            }
            readReports(reportsDir, config);
        } catch (Exception e) {
            LOGGER.error("Unable to run the platforms: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /** each child's report: its failed tests go into the exception details, the rest is kept for the build stop */
    private static void readReports(File reportsDir, BrowserStackConfig config) {
        File[] reports = reportsDir.listFiles();
        // listFiles gives null for a missing or unreadable folder, and that is treated as no
        // reports.
        for (File report : reports == null ? new File[0] : reports) {
            try (Reader reader = new FileReader(report)) {
                JSONObject data = (JSONObject) new JSONParser().parse(reader);
                platformReports.add(data);
                // The file name is the platform index: "2.json" stores that child's tests under
                // key 2. A non-numeric name throws and is only logged.
                config.getExceptionDetails().put(Integer.valueOf(report.getName().replace(".json", "")), data.get("tests"));
                if (data.get("globalException") != null) {
                    LOGGER.error("Platform {} ended with: {}", report.getName().replace(".json", ""), data.get("globalException"));
                }
            } catch (Exception e) {
                LOGGER.debug("Unable to read report {}: {}", report, UtilityMethods.getStackTraceAsString(e));
            }
            // Each report is deleted whether or not it parsed, so the folder ends up empty and its
            // own delete can succeed.
            report.delete();
        }
        reportsDir.delete();
    }

    public static JSONArray getPlatformReports() {
        return platformReports;
    }
}
