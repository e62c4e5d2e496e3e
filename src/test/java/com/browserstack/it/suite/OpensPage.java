package com.browserstack.it.suite;

import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.Test;

/** The user's suite the job tests run under the agent: one page in a session on BrowserStack's hub. */
public class OpensPage {
    static void open(RemoteWebDriver driver) {
        driver.get("data:text/html,<title>opens page</title>");
        Assert.assertEquals(driver.getTitle(), "opens page");
    }

    static ChromeOptions headless() {
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--headless=new", "--no-sandbox");
        return options;
    }

    @Test
    public void opensPage() throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL("https://hub-cloud.browserstack.com/wd/hub"), headless());
        open(driver);
    }

    /** sdkDriverHandling: false leaves the driver alone: it stays on the local chromedriver it names */
    @Test
    public void leftAloneWithoutSdkDriverHandling() throws Exception {
        ChromeOptions options = headless();
        options.setBinary("/usr/bin/chromium");
        options.setCapability("sdkDriverHandling", false);
        RemoteWebDriver driver = new RemoteWebDriver(new URL("http://127.0.0.1:9515"), options);
        open(driver);
        driver.quit();
    }
}
