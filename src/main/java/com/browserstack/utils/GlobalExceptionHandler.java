/*
 * init wraps whatever default handler was installed before it and adds a debug log of the full
 * stack trace. A handler set on the thread itself still takes precedence, since the JVM falls back
 * to the default only when a thread has none.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

/** Records an uncaught exception's message as the run's global exception, then hands it on. */
public class GlobalExceptionHandler {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(GlobalExceptionHandler.class);

    public void init(BrowserStackConfig config) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            config.setGlobalExceptionMessage(throwable.toString());
            LOGGER.debug("Uncaught exception in thread {}: {}", thread.getName(), UtilityMethods.getStackTraceAsString(throwable));
            // With no earlier handler, it prints the way the JVM's own default does: the
            // thread-name line, then the stack trace, to standard error.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            } else {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                throwable.printStackTrace();
            }
        });
    }
}
