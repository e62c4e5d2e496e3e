package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestConfigs;
import com.browserstack.selenium.SeleniumPatchUtils;
import com.browserstack.testHub.TestHubUtils;

import java.util.Map;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

public class AccessibilityUtilityMethodsTest {
    @AfterMethod
    public void clear() throws Exception {
        System.clearProperty("BROWSERSTACK_ACCESSIBILITY_TOKEN");
        System.clearProperty("BROWSERSTACK_ACCESSIBILITY_OPTIONS");
        System.clearProperty("BROWSERSTACK_TESTHUB_JWT");
        TestConfigs.install("userName: u\n");
    }

    @Test
    public void accessibilityNeedsItsBuildToHaveStarted() throws Exception {
        BrowserStackConfig config = TestConfigs.install("accessibility: true\n");
        assertFalse(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config));
        assertNull(AccessibilityUtilityMethods.getNonBSA11yCapabilities());
        assertFalse(TestHubUtils.shouldProcessEventForTesthub());

        System.setProperty("BROWSERSTACK_ACCESSIBILITY_TOKEN", "t");
        System.setProperty("BROWSERSTACK_ACCESSIBILITY_OPTIONS", "{\"nonBStackInfraA11yChromeOptions\":{\"args\":[\"--a\"]}}");
        System.setProperty("BROWSERSTACK_TESTHUB_JWT", "jwt");
        assertTrue(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config));
        assertEquals(AccessibilityUtilityMethods.getNonBSA11yCapabilities().get("args").toString(), "[\"--a\"]");
        assertTrue(TestHubUtils.shouldProcessEventForTesthub());
        assertFalse(AccessibilityUtilityMethods.isAccessibilityAutomationSession(TestConfigs.install("userName: u\n")));
    }

    @Test
    public void accessibilityCapabilitiesByProtocolAndOnlyWhenKept() throws Exception {
        BrowserStackConfig config = TestConfigs.install("accessibility: true\naccessibilityOptions: {wcagVersion: wcag21a}\n");
        Map<String, Object> w3c = SeleniumPatchUtils.getAccessibilityOptions(true);
        assertEquals(w3c.get("accessibility"), true);
        assertEquals(((Map<?, ?>) w3c.get("accessibilityOptions")).get("wcagVersion"), "wcag21a");
        assertEquals(SeleniumPatchUtils.getAccessibilityOptions(false).get("browserstack.accessibility"), true);
        config.getCapabilities().remove("accessibility");
        config.getCapabilities().remove("accessibilityOptions");
        assertTrue(SeleniumPatchUtils.getAccessibilityOptions(true).isEmpty());
    }
}
