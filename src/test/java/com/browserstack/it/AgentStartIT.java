/*
 * Integration tests that start a JVM with the built agent around a main that only prints, then
 * read the combined output for the SDK's lines. They cover the run id at start and end, the
 * credentials check, the log level, and the environment switch that turns the SDK off.
 */
package com.browserstack.it;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class AgentStartIT {
    /**
     * YML has no accessKey, so each test either adds one or supplies it through the environment.
     */
    private static final String YML = "userName: demo_user\nbuildName: b1\nprojectName: p1\nframework: testng\n";

    private static AgentRun run(String yml, Map<String, String> env) throws Exception {
        return new AgentRun(yml).run(env, Collections.emptyList(), AgentRun.PrintMain.class.getName());
    }

    @Test
    public void startsAndEndsTheRun() throws Exception {
        AgentRun run = run(YML + "accessKey: demo_key\n", Collections.emptyMap());
        assertEquals(run.exitCode, 0);
        // The id is a 36-character string of hex digits and dashes, and it must reappear in the
        // end line, which ties start and end to the same run.
        Matcher started = Pattern.compile("SDK run started with id: ([0-9a-f-]{36})").matcher(run.output);
        assertTrue(started.find(), run.output);
        assertTrue(run.output.contains("Selenium version detected - " + System.getProperty("selenium.version")));
        assertTrue(run.output.contains("main ran"));
        assertTrue(run.output.contains("SDK run ended for id: " + started.group(1)));
        // With no logLevel set, no DEBUG line is printed.
        assertFalse(run.output.contains("DEBUG"));
    }

    @Test
    public void credentialsAreRequiredAndMayComeFromEnv() throws Exception {
        // Without an accessKey the run exits with 1 and names the empty credentials.
        AgentRun missing = run(YML, Collections.emptyMap());
        assertEquals(missing.exitCode, 1);
        assertTrue(missing.output.contains("Empty userName or accessKey"));

        Map<String, String> env = new HashMap<>();
        env.put("BROWSERSTACK_ACCESS_KEY", "demo_key");
        AgentRun fromEnv = run(YML + "logLevel: debug\n", env);
        assertEquals(fromEnv.exitCode, 0);
        assertTrue(fromEnv.output.contains("SDK run started with id"));
        assertTrue(fromEnv.output.contains("DEBUG"), "logLevel: debug shows the SDK's debug lines");
    }

    @Test
    public void disabledByEnvDoesNothing() throws Exception {
        // BROWSERSTACK_PLUGIN_SDK_ENABLED=false lets main run as usual with no SDK run lines, even
        // though this YAML has no accessKey.
        AgentRun run = run(YML, Collections.singletonMap("BROWSERSTACK_PLUGIN_SDK_ENABLED", "false"));
        assertEquals(run.exitCode, 0);
        assertTrue(run.output.contains("main ran"));
        assertFalse(run.output.contains("SDK run"));
    }
}
