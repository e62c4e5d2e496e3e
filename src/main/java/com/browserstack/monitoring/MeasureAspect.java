package com.browserstack.monitoring;

import browserstack.shaded.org.slf4j.Logger;

import java.util.UUID;

public class MeasureAspect {
    private static final MeasureAspect INSTANCE = new MeasureAspect();

    public static MeasureAspect aspectOf() {
        return INSTANCE;
    }

    public static String getRandomizedLabel(String label) {
        return label + ":" + UUID.randomUUID();
    }

    public static Logger ajc$inlineAccessFieldGet$com_browserstack_monitoring_MeasureAspect$com_browserstack_monitoring_PerformanceTester$LOGGER() {
        return PerformanceTester.LOGGER;
    }
}
