package com.browserstack.it.suite;

import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.module.AccessibilityModule;

import java.net.URL;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

/** CLI mode with accessibility: a page with an image without alt, and the module's results for it. */
public class A11yCli {
    @Test
    public void findsTheImageWithoutAlt() throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL("https://hub-cloud.browserstack.com/wd/hub"), OpensPage.headless());
        driver.get("data:text/html,<title>a11y</title><img src='logo.png'>");
        AccessibilityModule module = (AccessibilityModule) SdkCLI.getInstance().getModule(AccessibilityModule.MODULE_NAME);
        System.out.println("accessibility issues: " + module.runAccessibilityScan("getResults", driver));
    }
}
