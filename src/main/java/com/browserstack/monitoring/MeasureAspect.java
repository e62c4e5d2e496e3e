/*
 * Timing helpers: a label made unique by a random UUID suffix, so concurrent marks cannot collide,
 * and PerformanceTester's logger.
 */
package com.browserstack.monitoring;

import browserstack.shaded.org.slf4j.Logger;

import java.util.UUID;

public class MeasureAspect {
    public static String getRandomizedLabel(String label) {
        return label + ":" + UUID.randomUUID();
    }

    public static Logger getPerformanceTesterLogger() {
        return PerformanceTester.LOGGER;
    }
}
