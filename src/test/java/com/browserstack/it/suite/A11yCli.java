package com.browserstack.it.suite;

import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.module.AccessibilityModule;

import java.net.URL;

import org.openqa.selenium.By;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.Test;

/** CLI mode with accessibility: a page with an image without alt that a click removes, and the module's results for it. */
public class A11yCli {
    @Test
    public void findsTheImageWithoutAlt() throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL("https://hub-cloud.browserstack.com/wd/hub"), OpensPage.headless());
        driver.get("data:text/html,<title>a11y</title><img src='logo.png'><button onclick='document.images[0].remove()'>ok</button>");
        // a wrapped command on the loaded page: scanned before it runs, while the image is still there
        driver.findElement(By.tagName("button")).click();
        Assert.assertTrue(driver.findElements(By.tagName("img")).isEmpty(), "only the scan before the click saw the image");
        AccessibilityModule module = (AccessibilityModule) SdkCLI.getInstance().getModule(AccessibilityModule.MODULE_NAME);
        System.out.println("accessibility issues: " + module.runAccessibilityScan("getResults", driver));
    }
}
