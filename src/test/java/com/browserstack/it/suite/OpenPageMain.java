package com.browserstack.it.suite;

import java.net.URL;

import org.openqa.selenium.remote.RemoteWebDriver;

/** A plain main of another framework: opens the page, then exits with the code its argument gives for platform 1. */
public class OpenPageMain {
    public static void main(String[] args) throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL("https://hub-cloud.browserstack.com/wd/hub"), OpensPage.headless());
        // no TestNG here: a run may have no test framework on its class path
        driver.get("data:text/html,<title>opens page</title>");
        System.out.println("platform " + System.getenv("platformIndex") + " opened " + driver.getTitle());
        driver.quit();
        if ("1".equals(System.getenv("platformIndex")) && args.length > 0) {
            throw new IllegalStateException("platform 1 failed");
        }
    }
}
