/*
 * Runs OpensPage or OpenPageMain across two platforms and checks how the agent splits the run.
 * TestNG repeats the tests in-process as one TestNG test per platform, while junit4 or no
 * framework gives a child JVM per platform. Every case must leave exactly one hub session per
 * platform.
 */
package com.browserstack.it;

import browserstack.shaded.org.json.simple.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

public class PlatformsIT {
    /**
     * The two platforms differ by os and osVersion, and os is what assertOnePerPlatform tells the
     * sessions apart by.
     */
    private static final String PLATFORMS = "platforms:\n  - os: Windows\n    osVersion: 11\n    browserName: chrome\n"
            + "  - os: OS X\n    osVersion: Sonoma\n    browserName: chrome\n";

    private static List<JSONObject> assertOnePerPlatform(String build) throws Exception {
        List<JSONObject> sessions = Stubs.sessions(build);
        assertEquals(sessions.size(), 2);
        String[] os = {String.valueOf(Stubs.bstackOptions(sessions.get(0)).get("os")), String.valueOf(Stubs.bstackOptions(sessions.get(1)).get("os"))};
        java.util.Arrays.sort(os);
        assertEquals(os, new String[]{"OS X", "Windows"});
        return sessions;
    }

    @Test
    public void testngRunsEachTestOncePerPlatformInProcess() throws Exception {
        String build = "it-testng-platforms-" + UUID.randomUUID();
        AgentRun run = new AgentRun(SessionsIT.yml(build) + PLATFORMS).run(Collections.emptyMap(), Stubs.jvmSettings(),
                "org.testng.TestNG", "-verbose", "2", "-testclass", "com.browserstack.it.suite.OpensPage");
        assertEquals(run.exitCode, 0, run.output);
        assertTrue(run.output.contains("Command line test-0") && run.output.contains("Command line test-1"), run.output);
        // The counts of both platforms add up in one TestNG summary.
        assertTrue(run.output.contains("Total tests run: 4, Passes: 4"), run.output);
        assertOnePerPlatform(build);
    }

    @Test
    public void otherFrameworksRunOneChildJvmPerPlatform() throws Exception {
        String build = "it-child-platforms-" + UUID.randomUUID();
        // Swapping testng for junit4 and adding an app makes the platforms run as child JVMs of a
        // parent that uploads the app.
        String yml = SessionsIT.yml(build).replace("framework: testng", "framework: junit4") + PLATFORMS + "app: ./my.apk\n";
        AgentRun run = new AgentRun(yml);
        // The fresh my.apk gives an app_url that no earlier run uploaded.
        String appUrl = SessionsIT.writeApp(run);
        // With "fail", platform 1's child is expected to end with an IllegalStateException.
        run.run(Collections.emptyMap(), Stubs.jvmSettings(), "com.browserstack.it.suite.OpenPageMain", "fail");
        assertTrue(run.output.contains("platform 0 opened opens page") && run.output.contains("platform 1 opened opens page"), run.output);
        assertEquals(run.exitCode, 1, "the failed child's exit code is the run's");
        assertTrue(run.output.contains("Platform 1 ended with: java.lang.IllegalStateException: platform 1 failed"), "its report is read back");
        for (JSONObject session : assertOnePerPlatform(build)) {
            // Both sessions carry the same app_url, so the children use the upload the parent
            // made.
            assertEquals(Stubs.bstackOptions(session).get("app"), appUrl, "each child's session carries the parent's upload");
        }
    }

    @Test
    public void withoutAFrameworkEachPlatformRunsAsAChildJvm() throws Exception {
        // With the framework line dropped and abortBuildOnFailure set, the run has no framework
        // hooks to use.
        String build = "it-no-framework-platforms-" + UUID.randomUUID();
        AgentRun run = new AgentRun(SessionsIT.yml(build).replace("framework: testng\n", "") + PLATFORMS
                + "testOrchestrationOptions: {abortBuildOnFailure: {enabled: true, maxFailures: 1}}\n");
        // nothing on the class path that the agent detects as a framework
        run.classPath = String.join(File.pathSeparator, Arrays.stream(run.classPath.split(File.pathSeparator))
                .filter(path -> !path.matches(".*(testng|junit|cucumber).*")).toArray(String[]::new));
        // Without "fail", both children pass and the run exits 0.
        run.run(Collections.emptyMap(), Stubs.jvmSettings(), "com.browserstack.it.suite.OpenPageMain");
        assertTrue(run.output.contains("platform 0 opened opens page") && run.output.contains("platform 1 opened opens page"), run.output);
        assertEquals(run.exitCode, 0);
        assertOnePerPlatform(build);
    }
}
