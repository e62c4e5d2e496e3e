/*
 * Builds the SDK's Logback setup in code when the class loads and replaces whatever configuration
 * the logging context held. One file appender and two stderr console appenders are created and
 * shared by three named loggers; every other logger is silenced through the root. The console
 * threshold filter is kept as a field so that setLoggingLevel can later change what reaches the
 * console without rebuilding any appender. Loggers come from plain SLF4J lookups, so the setup
 * depends on this class having been loaded first.
 */
package com.browserstack.logger;

import browserstack.shaded.ch.qos.logback.classic.Level;
import browserstack.shaded.ch.qos.logback.classic.LoggerContext;
import browserstack.shaded.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import browserstack.shaded.ch.qos.logback.classic.filter.ThresholdFilter;
import browserstack.shaded.ch.qos.logback.classic.spi.ILoggingEvent;
import browserstack.shaded.ch.qos.logback.core.Appender;
import browserstack.shaded.ch.qos.logback.core.ConsoleAppender;
import browserstack.shaded.ch.qos.logback.core.FileAppender;
import browserstack.shaded.ch.qos.logback.core.OutputStreamAppender;
import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.slf4j.LoggerFactory;

/**
 * Logback set up in code, so that no logback.xml of the SDK meets the user's: SDK loggers go to the
 * console (INFO, or logLevel) and to a debug file under log/; "stdoutPrinter" prints the bare message,
 * "browserStackFileDebugger" writes to the file only.
 */
public class BrowserstackLoggerFactory {
    public static final String LOG_FILE = "log/browserstack-sdk-debug.log";
    /**
     * The cast holds only when the SLF4J binding in use is Logback's; with any other binding,
     * loading the class fails with a ClassCastException.
     */
    private static final LoggerContext CONTEXT = (LoggerContext) LoggerFactory.getILoggerFactory();
    private static final ThresholdFilter CONSOLE_THRESHOLD = new ThresholdFilter();

    static {
        // Reset drops every appender and level already loaded, for example from a logback.xml on
        // the classpath, before the SDK's own appenders are attached.
        CONTEXT.reset();
        // The helper named start only attaches the encoder, so the file name can still be set
        // before file.start() opens the file.
        Appender<ILoggingEvent> file = start(new FileAppender<>(), "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{0} - %msg%n");
        ((FileAppender<ILoggingEvent>) file).setFile(LOG_FILE);
        file.start();
        // The console begins at INFO, while the file appender has no filter and therefore receives
        // every DEBUG event.
        CONSOLE_THRESHOLD.setLevel(Level.INFO.toString());
        CONSOLE_THRESHOLD.start();
        Appender<ILoggingEvent> console = start(console(), "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{0} - %msg%n");
        console.addFilter(CONSOLE_THRESHOLD);
        console.start();
        Appender<ILoggingEvent> stdout = start(console(), "%msg%n");
        stdout.start();

        // A DEBUG event from a com.browserstack logger is written to the file, but at the default
        // INFO threshold it is kept off the console.
        configure("com.browserstack", Level.DEBUG, console, file);
        configure("stdoutPrinter", Level.DEBUG, stdout);
        configure("browserStackFileDebugger", Level.DEBUG, file);
        // With the root level OFF, any logger outside these three names prints nothing.
        CONTEXT.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.OFF);
    }

    /** stderr: under Maven Surefire stdout carries the fork's events, and premain's lines on it would be lost */
    private static ConsoleAppender<ILoggingEvent> console() {
        ConsoleAppender<ILoggingEvent> console = new ConsoleAppender<>();
        console.setTarget("System.err");
        return console;
    }

    private static Appender<ILoggingEvent> start(OutputStreamAppender<ILoggingEvent> appender, String pattern) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(CONTEXT);
        encoder.setPattern(pattern);
        encoder.start();
        appender.setContext(CONTEXT);
        appender.setEncoder(encoder);
        return appender;
    }

    /**
     * Turning additivity off keeps events from travelling up to the root as well; one appender
     * instance can be attached to several loggers, as the file appender is here.
     */
    private static void configure(String name, Level level, Appender<ILoggingEvent>... appenders) {
        browserstack.shaded.ch.qos.logback.classic.Logger logger = CONTEXT.getLogger(name);
        logger.setLevel(level);
        logger.setAdditive(false);
        for (Appender<ILoggingEvent> appender : appenders) {
            logger.addAppender(appender);
        }
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    /**
     * A null or unknown name falls back to INFO, and the console threshold is set to the result.
     * Only TRACE or ALL lowers the com.browserstack logger itself; for "warn" the console shows
     * WARN and above while the file still receives DEBUG, and for "trace" both the threshold and
     * the logger drop to TRACE.
     */
    public static void setLoggingLevel(String logLevel) {
        Level level = Level.toLevel(logLevel, Level.INFO);
        CONSOLE_THRESHOLD.setLevel(level.toString());
        if (!level.isGreaterOrEqual(Level.DEBUG)) {
            CONTEXT.getLogger("com.browserstack").setLevel(level);
        }
    }
}
