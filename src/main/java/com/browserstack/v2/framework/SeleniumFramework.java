package com.browserstack.v2.framework;

import org.openqa.selenium.remote.Command;

public class SeleniumFramework extends AutomationFramework {
    public static boolean isBrowserstackScriptCommand(Command command) {
        return false;
    }

    public static boolean isAccessibilityScriptCommand(Command command) {
        return false;
    }
}
