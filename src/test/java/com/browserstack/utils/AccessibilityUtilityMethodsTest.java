package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestConfigs;
import com.browserstack.selenium.SeleniumPatchUtils;

import java.util.Map;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class AccessibilityUtilityMethodsTest {
    @AfterMethod
    public void clear() throws Exception {
        System.clearProperty("BROWSERSTACK_ACCESSIBILITY_TOKEN");
        TestConfigs.install("userName: u\n");
    }

    @Test
    public void accessibilityCapabilitiesByProtocolAndOnlyWhenKept() throws Exception {
        BrowserStackConfig config = TestConfigs.install("accessibility: true\naccessibilityOptions: {wcagVersion: wcag21a}\n");
        assertFalse(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config), "not before its build started");
        System.setProperty("BROWSERSTACK_ACCESSIBILITY_TOKEN", "t");
        assertTrue(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config));
        Map<String, Object> w3c = SeleniumPatchUtils.getAccessibilityOptions(true);
        assertEquals(w3c.get("accessibility"), true);
        assertEquals(((Map<?, ?>) w3c.get("accessibilityOptions")).get("wcagVersion"), "wcag21a");
        assertEquals(SeleniumPatchUtils.getAccessibilityOptions(false).get("browserstack.accessibility"), true);
        config.getCapabilities().remove("accessibility");
        config.getCapabilities().remove("accessibilityOptions");
        assertTrue(SeleniumPatchUtils.getAccessibilityOptions(true).isEmpty());
    }
}
