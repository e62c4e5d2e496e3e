/*
 * Keeps one in-memory timing list per JVM. mark stores a start time under a label, and end removes
 * that time to append a JSON entry for the current thread. In a child JVM, commit writes the list
 * to a shared folder under a name that includes the platform index. In the main JVM, finish merges
 * its own list with every committed file, deletes those files, and writes the combined report. All
 * access to the entry list, including serialisation, locks on that list.
 */
package com.browserstack.monitoring;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times the SDK's own steps: mark() a start label, end() records the entry; child JVMs commit() theirs
 * to a shared folder and the end of the run gathers them all into one report under log/.
 */
public class PerformanceTester {
    static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PerformanceTester.class);
    /**
     * A label that is marked again before end overwrites the earlier start time, so concurrent
     * callers need distinct labels, such as those from getRandomizedLabel.
     */
    private static final Map<String, Long> marks = new ConcurrentHashMap<>();
    /**
     * A JSONArray is a plain list, so every read and write below synchronises on it.
     */
    private static final JSONArray entries = new JSONArray();
    private static final File SHARED_DIR = new File("log", "performance");
    private static final File REPORT = new File("log", "performance-report.json");

    public static void mark(String label) {
        marks.put(label, System.currentTimeMillis());
    }

    public static void end(String event, String startLabel, String endLabel, boolean success, String failure, String hookType) {
        long now = System.currentTimeMillis();
        // Removing the mark lets a label end only once; a label that was never marked, or has
        // already ended, yields a duration of 0 instead of failing. Example: mark at 1000 ms and
        // end at 1250 ms gives a duration of 250.
        Long start = marks.remove(startLabel);
        JSONObject entry = new JSONObject();
        entry.put("event", event);
        entry.put("duration", start == null ? 0L : now - start);
        entry.put("success", success);
        entry.put("failure", failure);
        entry.put("hookType", hookType);
        entry.put("thread", Thread.currentThread().getName());
        synchronized (entries) {
            entries.add(entry);
        }
    }

    public static void commit() {
        SHARED_DIR.mkdirs();
        // The name is the platform index, or "main" when it is unset, followed by nanoTime, for
        // example 2-81234567.json, so separate commits do not overwrite one another.
        String name = UtilityMethods.getPropertyFromEnvOrSystemOrDefault("platformIndex", "main") + "-" + System.nanoTime() + ".json";
        write(new File(SHARED_DIR, name), entries);
    }

    /**
     * Must run after the child JVMs have committed, because only the files present when the folder
     * is listed are merged.
     */
    public static void finish() {
        JSONArray all = new JSONArray();
        synchronized (entries) {
            all.addAll(entries);
        }
        File[] files = SHARED_DIR.listFiles();
        if (files != null) {
            for (File file : files) {
                try (Reader reader = new FileReader(file)) {
                    // Each file must hold a JSON array; any other content throws, is logged at
                    // debug, and the file is still deleted below.
                    all.addAll((JSONArray) new JSONParser().parse(reader));
                } catch (Exception e) {
                    LOGGER.debug("Unable to read performance entries {}: {}", file, UtilityMethods.getStackTraceAsString(e));
                }
                file.delete();
            }
            // Removing a directory succeeds only when it is empty, so the folder stays if any file
            // could not be deleted.
            SHARED_DIR.delete();
        }
        REPORT.getParentFile().mkdirs();
        write(REPORT, all);
    }

    private static void write(File file, JSONArray data) {
        try (Writer writer = new FileWriter(file)) {
            // Locks the entry list because commit passes the live list; FileWriter truncates any
            // earlier file of the same name.
            synchronized (entries) {
                writer.write(data.toJSONString());
            }
        } catch (Exception e) {
            LOGGER.debug("Unable to write performance entries {}: {}", file, UtilityMethods.getStackTraceAsString(e));
        }
    }
}
