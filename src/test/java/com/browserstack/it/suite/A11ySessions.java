package com.browserstack.it.suite;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

/** accessibility: true with browserstackAutomation: false: a session on the user's own grid, and one the test points at BrowserStack. */
public class A11ySessions {
    @Test
    public void onOwnGrid() throws Exception {
        ChromeOptions options = OpensPage.headless();
        options.setBinary("/usr/bin/chromium");
        RemoteWebDriver driver = new RemoteWebDriver(new URL("http://127.0.0.1:9515"), options);
        driver.get("chrome://version");
        System.out.println("own grid command line: " + driver.findElement(By.id("command_line")).getText());
        System.out.println("IS_NON_BSTACK_INFRA_A11Y_SESSION=" + System.getProperty("IS_NON_BSTACK_INFRA_A11Y_SESSION"));
        driver.quit();
    }

    @Test
    public void onBrowserStacksHub() throws Exception {
        ChromeOptions options = OpensPage.headless();
        Map<String, Object> bstackOptions = new HashMap<>();
        bstackOptions.put("userName", "demo_user");
        bstackOptions.put("accessKey", "demo_key");
        bstackOptions.put("buildName", System.getProperty("it.build"));
        options.setCapability("bstack:options", bstackOptions);
        RemoteWebDriver driver = new RemoteWebDriver(new URL("https://hub-cloud.browserstack.com/wd/hub"), options);
        OpensPage.open(driver);
        driver.quit();
    }
}
