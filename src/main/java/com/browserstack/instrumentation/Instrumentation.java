/*
 * Keeps one shared instance holding a counter that callers raise once per driver and read back for
 * the end-of-run report; the count only grows.
 */
package com.browserstack.instrumentation;

import java.util.concurrent.atomic.AtomicInteger;

/** Counters the end-of-run SDK event reports. */
public class Instrumentation {
    private static final Instrumentation INSTANCE = new Instrumentation();
    /**
     * An AtomicInteger, so concurrent test threads can increment it without locking.
     */
    private final AtomicInteger sdkDisabledDriversCount = new AtomicInteger();

    public static Instrumentation getInstance() {
        return INSTANCE;
    }

    public void incrementSDKDisabledDriversCount() {
        sdkDisabledDriversCount.incrementAndGet();
    }

    public int getSDKDisabledDriversCount() {
        return sdkDisabledDriversCount.get();
    }
}
