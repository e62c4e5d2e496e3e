/*
 * Starts the BrowserStack Local binary as a child process and keeps it in a static instance.
 * createInstance turns the option map into a command line with arguments. startAndWaitFor then
 * launches it and blocks until the output shows the connected text or a minute passes. A failure
 * is logged and leaves the previous instance in place. PercyFactory reuses arguments,
 * startAndWaitFor and end, and stop ends the process through end.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs the BrowserStack Local binary for the run, so sessions reach the user's local servers. */
public class LocalFactory {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(LocalFactory.class);
    private static final String CONNECTED = "You can now access your local server(s)";
    private static LocalFactory instance;
    private final Process process;

    private LocalFactory(Process process) {
        this.process = process;
    }

    public static void createInstance(HashMap<String, Object> options) {
        // The copy lets binarypath and skipBinaryInitialisation, which are not flags of the
        // binary, be removed without touching the caller's map; without binarypath, the plain
        // program name is looked up on the PATH.
        Map<String, Object> arguments = new HashMap<>(options);
        Object binary = arguments.remove("binarypath");
        arguments.remove("skipBinaryInitialisation");
        List<String> command = arguments(binary == null ? "BrowserStackLocal" : String.valueOf(binary), arguments);
        try {
            instance = new LocalFactory(startAndWaitFor(command, CONNECTED));
            LOGGER.info("BrowserStack Local started");
        } catch (Exception e) {
            LOGGER.error("BrowserStack Local could not start: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /** the program, then --key first and each other option as --name value, or --name alone for true */
    static List<String> arguments(String program, Map<String, Object> options) {
        List<String> command = new ArrayList<>();
        command.add(program);
        // key goes first whatever the map's order, and the loop skips it so it is not repeated.
        if (options.get("key") != null) {
            command.add("--key");
            command.add(String.valueOf(options.get("key")));
        }
        for (Map.Entry<String, Object> option : options.entrySet()) {
            // Null and false options are dropped and true becomes a bare flag; {key: K, force:
            // true, localIdentifier: x, verbose: false} gives program --key K followed by --force
            // and --localIdentifier x in the map's iteration order.
            if (option.getKey().equals("key") || option.getValue() == null || Boolean.FALSE.equals(option.getValue())) {
                continue;
            }
            command.add("--" + option.getKey());
            if (!Boolean.TRUE.equals(option.getValue())) {
                command.add(String.valueOf(option.getValue()));
            }
        }
        return command;
    }

    /** starts the command and waits (at most a minute) until its output has the ready text; its output is logged */
    public static Process startAndWaitFor(List<String> command, String readyText) throws Exception {
        // Merging stderr into stdout lets one reader see all output, and the child cannot block on
        // an unread error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        CompletableFuture<Void> ready = new CompletableFuture<>();
        // The reader completes ready at the first line containing readyText and keeps draining
        // output after that. When the output ends, it fails ready, which has no effect if ready
        // has already completed.
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = output.readLine(); line != null; line = output.readLine()) {
                    LOGGER.debug("[{}] {}", command.get(0), line);
                    if (line.contains(readyText)) {
                        ready.complete(null);
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("Output of {} ended: {}", command.get(0), e.toString());
            }
            ready.completeExceptionally(new IllegalStateException(command.get(0) + " ended before it was ready"));
        });
        // A daemon thread, so a child that keeps printing does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        try {
            // Throws a TimeoutException after 60 seconds, or an ExecutionException if the output
            // ended first; in either case the process is destroyed before the exception is
            // rethrown.
            ready.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            process.destroy();
            throw e;
        }
        return process;
    }

    public static LocalFactory getInstance() {
        return instance;
    }

    public void stop() {
        end(process);
    }

    /**
     * Asks the process to stop, waits up to 10 seconds, then destroys it forcibly, which does
     * nothing to a process that has already exited. An interrupt cuts the wait short, restores the
     * flag and still forces the kill.
     */
    public static void end(Process process) {
        process.destroy();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process.destroyForcibly();
    }
}
