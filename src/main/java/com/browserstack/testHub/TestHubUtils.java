package com.browserstack.testHub;

import com.browserstack.utils.UtilityMethods;

public class TestHubUtils {
    /** true once the TestHub build has started: its JWT is set */
    public static boolean shouldProcessEventForTesthub() {
        // Empty means no JWT. Listener.onStart sets it only after the build request returns an
        // answer.
        return !UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT").isEmpty();
    }
}
