/*
 * Starts the Percy CLI with LocalFactory's process helpers and keeps the started process in a
 * static instance; a failure is logged and no new instance is stored. After a successful start,
 * the PERCY_SERVER_ADDRESS system property tells the tests where Percy listens.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.HashMap;
import java.util.List;

/** Runs the Percy CLI (percy exec:start) for the run, and tells the tests where it listens. */
public class PercyFactory {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercyFactory.class);
    private static PercyFactory instance;
    private final Process process;

    private PercyFactory(Process process) {
        this.process = process;
    }

    public static void createInstance(HashMap<String, Object> options) {
        try {
            List<String> command = LocalFactory.arguments("percy", options);
            // The subcommand goes right after the program name so the options follow it as flags,
            // for example percy exec:start --port 5338.
            command.add(1, "exec:start");
            instance = new PercyFactory(LocalFactory.startAndWaitFor(command, "Percy has started"));
            // The port defaults to 5338 when the options have none, and the property is set only
            // after Percy has reported that it started.
            System.setProperty("PERCY_SERVER_ADDRESS", "http://localhost:" + options.getOrDefault("port", 5338));
            LOGGER.info("Percy started on {}", System.getProperty("PERCY_SERVER_ADDRESS"));
        } catch (Exception e) {
            LOGGER.error("Percy could not start: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    public static PercyFactory getInstance() {
        return instance;
    }

    public void stop() {
        LocalFactory.end(process);
    }
}
