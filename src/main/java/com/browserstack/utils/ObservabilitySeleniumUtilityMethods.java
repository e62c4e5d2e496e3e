package com.browserstack.utils;

import org.openqa.selenium.remote.RemoteWebDriver;

public class ObservabilitySeleniumUtilityMethods {
    public static void sendPlatformDetails(RemoteWebDriver driver) {
    }
}
