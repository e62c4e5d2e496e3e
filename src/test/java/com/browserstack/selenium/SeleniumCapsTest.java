package com.browserstack.selenium;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.SeleniumMethodUtils;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

public class SeleniumCapsTest {
    private static Map<String, Object> options() {
        Map<String, Object> options = new HashMap<>();
        options.put("userName", "u");
        options.put("browserName", "chrome");
        options.put("goog:chromeOptions", Collections.singletonMap("args", Collections.singletonList("--headless")));
        return options;
    }

    @Test
    public void w3cMergeKeepsStandardCapabilitiesOnTopAndTheRestInBStackOptions() {
        MutableCapabilities caps = new MutableCapabilities();
        caps.setCapability("bstack:options", Collections.singletonMap("sessionName", "mine"));
        Capabilities merged = new SeleniumMutableCapsUtils().setBStackOptions(caps, options());
        Map<String, Object> bstackOptions = (Map<String, Object>) merged.getCapability("bstack:options");
        assertEquals(merged.getBrowserName(), "chrome");
        assertTrue(merged.getCapability("goog:chromeOptions") instanceof Map);
        assertEquals(bstackOptions.get("userName"), "u");
        assertEquals(bstackOptions.get("sessionName"), "mine");
        assertFalse(bstackOptions.containsKey("browserName"));
    }

    @Test
    public void legacyCapabilitiesAreFlatUnderTheirJsonWireNames() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        config.getCapabilities().put("userName", "u");
        config.setUseW3C(false);
        try {
            Map<String, Object> legacy = SeleniumPatchUtils.getBStackOptions();
            assertEquals(legacy.get("browserstack.user"), "u");
            assertFalse(legacy.containsKey("userName"));
            Capabilities merged = new SeleniumDesiredCapsUtils().setBStackOptions(new MutableCapabilities(), legacy);
            assertEquals(merged.getCapability("browserstack.user"), "u");
            assertNull(merged.getCapability("bstack:options"));
        } finally {
            config.setUseW3C(true);
            config.getCapabilities().remove("userName");
        }
    }

    @Test
    public void browserstackSdkIsAddedOnlyOnBrowserStacksHub() throws Exception {
        HttpCommandExecutor hub = new HttpCommandExecutor(new URL("https://hub-cloud.browserstack.com/wd/hub"));
        HttpCommandExecutor local = new HttpCommandExecutor(new URL("http://localhost:4444/wd/hub"));
        assertTrue(SeleniumMethodUtils.isBStackHubURL(hub));
        assertFalse(SeleniumMethodUtils.isBStackHubURL(local));
        SeleniumInterface utils = new SeleniumMutableCapsUtils();
        assertNull(utils.addBStackSDK(local, new MutableCapabilities()).getCapability("bstack:options"));
        Map<String, Object> options = (Map<String, Object>) utils.addBStackSDK(hub, new MutableCapabilities()).getCapability("bstack:options");
        assertEquals(options.get("browserstackSDK"), BrowserStackConfig.getInstance().getBrowserstackSDK());
    }
}
