package com.browserstack.config;

import browserstack.shaded.org.yaml.snakeyaml.Yaml;

import java.util.Map;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

public class BrowserStackConfigTest {
    private static BrowserStackConfig config(String yml) {
        Map<String, Object> map = new Yaml().load(yml);
        return new BrowserStackConfig(map);
    }

    @Test
    public void readsCredentialsAndCommonCapabilities() {
        BrowserStackConfig config = config("userName: u\naccessKey: k\nbuildName: b\nprojectName: p\n"
                + "framework: testng\ndebug: true\nparallelsPerPlatform: 2\nplatforms:\n  - os: Windows\n    browserName: chrome\n");
        assertEquals(config.getUserName(), "u");
        assertEquals(config.getFramework(), "testng");
        assertFalse(config.isAutoDetectFramework());
        assertEquals(config.getBrowserstackSDK(), "testng-java-browserstack:" + Constants.JAVAAGENT_VERSION);
        assertEquals(config.getNumberOfParallels(), Integer.valueOf(2));
        assertEquals(config.getPlatforms().get(0).getBrowser(), "chrome");
        Map<String, Object> caps = config.getCapabilities();
        assertEquals(caps.get("userName"), "u");
        assertEquals(caps.get("buildName"), "b");
        assertEquals(caps.get("debug"), true);
        assertFalse(caps.containsKey("platforms"));
        assertFalse(caps.containsKey("framework"));
        assertFalse(caps.containsKey("accessibility"));
        assertTrue(config.isTestOpsSession() == false && config.getDebugCapture());
    }

    @Test
    public void automationTurboScaleAndAccessibilityFlags() {
        BrowserStackConfig plain = config("userName: u\n");
        assertTrue(plain.shouldPatch());
        assertTrue(plain.isBStackAutomationEnabled());
        assertNull(plain.getPlatforms());

        BrowserStackConfig turbo = config("turboScale: true\n");
        assertFalse(turbo.isBStackAutomationEnabled());
        assertTrue(turbo.shouldPatch());

        BrowserStackConfig a11yOnly = config("browserstackAutomation: false\naccessibility: true\naccessibilityOptions: {wcagVersion: wcag2a}\n");
        assertFalse(a11yOnly.shouldPatch());
        assertTrue(a11yOnly.onlyAccessibilityEnabled());
        assertEquals(a11yOnly.getCapabilities().get("accessibility"), true);
        assertTrue(a11yOnly.getCapabilities().containsKey("accessibilityOptions"));
    }

    @Test
    public void appAsPathOrMap() {
        assertEquals(config("app: ./my.apk\n").getAppOptions().get("app"), "./my.apk");
        Map<String, String> options = config("app: {path: ./my.apk, custom_id: c1}\n").getAppOptions();
        assertEquals(options.get("app"), "./my.apk");
        assertEquals(options.get("custom_id"), "c1");
    }

    @Test
    public void testOrchestrationOptionsKeepBoundsAndUserConfig() {
        BrowserStackConfig config = config("testOrchestrationOptions:\n  retryTestsOnFailure: {enabled: true, maxRetries: 9}\n"
                + "  abortBuildOnFailure: {enabled: true, maxFailures: 0}\n  runPreviouslyFailedFirst: true\n  unknownKey: 1\n");
        assertTrue(config.getTestOrchestrationOptions().retryTestsOnFailureEnabled());
        assertEquals(config.getTestOrchestrationOptions().getMaxRetries(), Integer.valueOf(5));
        assertEquals(config.getTestOrchestrationOptions().getMaxFailures(), Integer.valueOf(5));
        assertEquals(config.getTestOrchestrationOptions().getTestOrderingName(), "runPreviouslyFailedFirst");
        assertTrue(config.getTestOrchestrationOptions().getUserConfig().containsKey("unknownKey"));
        assertFalse(config("userName: u\n").getTestOrchestrationOptions().testOrderingEnabled());
    }

    @Test
    public void exitCodeIsTheHighestOfTheChildren() {
        BrowserStackConfig config = config("userName: u\n");
        assertNull(config.getExitCodeList());
        config.addExitCode(0);
        config.addExitCode(3);
        config.addExitCode(1);
        assertEquals(config.getExitCodeList(), Integer.valueOf(3));
    }
}
