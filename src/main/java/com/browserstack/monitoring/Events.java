/*
 * Names the SDK steps that can be timed. toString returns the colon-separated label rather than
 * the constant name, so SDK_DRIVER_GET prints as sdk:driver:get.
 */
package com.browserstack.monitoring;

public enum Events {
    SDK_SETUP("sdk:setup"),
    SDK_APP_AUTOMATE_APP_UPLOAD("sdk:app-automate:app-upload"),
    SDK_CLEANUP("sdk:cleanup"),
    SDK_DRIVER_GET("sdk:driver:get"),
    SDK_ACCESSIBILITY_CONFIG("sdk:accessibility:config"),
    SDK_CLI_APP_A11Y_RESULT("sdk:cli:app-accessibility:result");

    private final String label;

    Events(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
