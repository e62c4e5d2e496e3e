/*
 * A TestNG test that opens a headless Chrome session on the BrowserStack hub before each test
 * method, loads an inline page, checks its title, and quits the session after each method.
 */
package example;

import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class OpenPageTest {
    private RemoteWebDriver driver;

    @BeforeMethod
    public void setUp() throws Exception {
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--headless=new", "--no-sandbox");
        driver = new RemoteWebDriver(new URL("https://hub-cloud.browserstack.com/wd/hub"), options);
    }

    @Test
    public void opensPage() {
        // The data: URL carries the page inline, so the test needs no web server, and the title in
        // it is exactly the string asserted on the next line.
        driver.get("data:text/html,<title>BrowserStack SDK example</title><h1>hello</h1>");
        Assert.assertEquals(driver.getTitle(), "BrowserStack SDK example");
    }

    @AfterMethod
    public void tearDown() {
        driver.quit();
    }
}
