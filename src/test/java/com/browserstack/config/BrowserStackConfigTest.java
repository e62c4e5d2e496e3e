/*
 * Builds BrowserStackConfig from YAML text parsed with the shaded SnakeYAML, then checks how keys
 * are sorted into capabilities, app options and test orchestration options. It also checks how
 * orchestration values are bounded.
 */
package com.browserstack.config;

import browserstack.shaded.org.yaml.snakeyaml.Yaml;

import java.util.Map;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class BrowserStackConfigTest {
    /**
     * The parsed map goes straight to the constructor, so each test sees what a browserstack.yml
     * with that text would give.
     */
    private static BrowserStackConfig config(String yml) {
        Map<String, Object> map = new Yaml().load(yml);
        return new BrowserStackConfig(map);
    }

    @Test
    public void sdkKeysAreNotCapabilitiesAndAnAppMapNamesItsPath() {
        // Mixes SDK keys (framework, platforms, app) with a plain capability (debug), so one
        // config shows both kinds.
        BrowserStackConfig config = config("framework: testng\nplatforms: [{os: Windows}]\ndebug: true\napp: {path: ./my.apk, custom_id: c1}\n");
        assertEquals(config.getCapabilities().get("debug"), true);
        // platforms and app are read by the SDK and never appear as capabilities.
        assertFalse(config.getCapabilities().containsKey("platforms") || config.getCapabilities().containsKey("app"));
        // An app given as a map has its path stored under the app key, next to its other entries.
        assertEquals(config.getAppOptions().get("app"), "./my.apk");
        assertEquals(config.getAppOptions().get("custom_id"), "c1");
    }

    @Test
    public void testOrchestrationOptionsKeepBoundsAndUserConfig() {
        BrowserStackConfig config = config("testOrchestrationOptions:\n  retryTestsOnFailure: {enabled: true, maxRetries: 9}\n"
                + "  abortBuildOnFailure: {enabled: true, maxFailures: 0}\n  runPreviouslyFailedFirst: true\n  unknownKey: 1\n");
        assertTrue(config.getTestOrchestrationOptions().retryTestsOnFailureEnabled());
        // maxRetries 9 and maxFailures 0 both come back as 5, so values outside the accepted range
        // are replaced.
        assertEquals(config.getTestOrchestrationOptions().getMaxRetries(), Integer.valueOf(5));
        assertEquals(config.getTestOrchestrationOptions().getMaxFailures(), Integer.valueOf(5));
        assertEquals(config.getTestOrchestrationOptions().getTestOrderingName(), "runPreviouslyFailedFirst");
        // Keys the options don't know are kept in the user config.
        assertTrue(config.getTestOrchestrationOptions().getUserConfig().containsKey("unknownKey"));
        // Without testOrchestrationOptions, test ordering is off.
        assertFalse(config("userName: u\n").getTestOrchestrationOptions().testOrderingEnabled());
    }
}
