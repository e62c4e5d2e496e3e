/*
 * Detects the test framework by probing the system class loader for one marker class file per
 * framework. Also sends classes that loaded before the agent back through
 * DriverServiceTransformer, so they are transformed too.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.DriverServiceTransformer;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

public class FrameworkDetectionUtils {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(FrameworkDetectionUtils.class);
    /**
     * These are probed in this order and the first hit wins: a classpath with both TestNG and
     * JUnit 4 yields "testng".
     */
    private static final String[][] FRAMEWORK_CLASSES = {
            {"testng", "org/testng/TestNG.class"},
            {"junit5", "org/junit/jupiter/api/Test.class"},
            {"junit4", "org/junit/runner/JUnitCore.class"},
            {"cucumber", "io/cucumber/core/cli/Main.class"},
    };

    public static String getAutoDetectedFramework(Instrumentation instrumentation) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (String[] framework : FRAMEWORK_CLASSES) {
            // getResource only looks up the .class file, so no framework class is loaded or
            // initialised here. Null comes back when none is found.
            if (loader.getResource(framework[1]) != null) {
                LOGGER.debug("Detected framework {}", framework[0]);
                return framework[0];
            }
        }
        return null;
    }

    /** Already-loaded Selenium classes pass through the transformer again. */
    public static void retransformClasses(Instrumentation instrumentation) {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            // Collects only classes that DriverServiceTransformer names as patched and that the
            // JVM allows to be modified.
            if (DriverServiceTransformer.isPatched(clazz.getName()) && instrumentation.isModifiableClass(clazz)) {
                classes.add(clazz);
            }
        }
        if (classes.isEmpty()) {
            return;
        }
        try {
            instrumentation.retransformClasses(classes.toArray(new Class<?>[0]));
        } catch (Throwable e) {
            // A failed retransformation leaves the classes as they were and is only logged.
            LOGGER.debug("Unable to retransform Selenium classes: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }
}
