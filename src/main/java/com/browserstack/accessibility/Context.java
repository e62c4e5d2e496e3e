/*
 * Keeps one Context per thread, created on that thread's first getContext call, holding whether
 * accessibility scanning should run.
 */
package com.browserstack.accessibility;

public class Context {
    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);
    private boolean shouldScan;

    public static Context getContext() {
        return CONTEXT.get();
    }

    public void setShouldScan(boolean shouldScan) {
        this.shouldScan = shouldScan;
    }
}
