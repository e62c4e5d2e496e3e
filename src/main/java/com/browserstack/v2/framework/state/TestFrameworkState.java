/*
 * Holds the one test-framework state, TEST; paired with a hook, it keys test observers.
 */
package com.browserstack.v2.framework.state;

public enum TestFrameworkState {
    TEST
}
