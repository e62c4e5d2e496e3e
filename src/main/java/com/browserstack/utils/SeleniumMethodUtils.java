/*
 * Inspects a Selenium driver's capabilities and command executor to tell whether the SDK handles
 * it and whether it points at a BrowserStack hub.
 */
package com.browserstack.utils;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.HttpCommandExecutor;

public class SeleniumMethodUtils {
    public static Boolean isSDKEnabled(Capabilities caps) {
        return UtilityMethods.isTrue(caps.getCapability("sdkDriverHandling"), true);
    }

    public static boolean isBStackHubURL(CommandExecutor commandExecutor) {
        // This is a host suffix match, so any browserstack.com subdomain counts; non-HTTP
        // executors never do.
        return commandExecutor instanceof HttpCommandExecutor
                && ((HttpCommandExecutor) commandExecutor).getAddressOfRemoteServer().getHost().endsWith("browserstack.com");
    }
}
