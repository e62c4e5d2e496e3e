package com.browserstack.it;

import browserstack.shaded.org.json.simple.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

public class OrchestrationIT {
    private static final String SUITE = "com.browserstack.it.suite.Orchestrated$";

    /**
     * Only the XMLReporter writes reports, so testng-results.xml is what the report checks read.
     */
    private static AgentRun testng(String yml, String... classes) throws Exception {
        List<String> args = new ArrayList<>(java.util.Arrays.asList("org.testng.TestNG", "-verbose", "2",
                "-usedefaultlisteners", "false", "-reporter", "org.testng.reporters.XMLReporter", "-testclass"));
        // Each short name gets the full prefix, so A, B, C becomes
        // Orchestrated$A,Orchestrated$B,Orchestrated$C with the package in front of each.
        args.add(SUITE + String.join("," + SUITE, classes));
        return new AgentRun(yml).run(Collections.emptyMap(), Stubs.jvmSettings(), args.toArray(new String[0]));
    }

    private static String yml(String options) {
        return SessionsIT.yml("it-orchestration-" + UUID.randomUUID()) + "testObservability: true\ntestOrchestrationOptions: " + options + "\n";
    }

    @Test
    public void classesRunInTheServersOrderUnderTheOriginalTestName() throws Exception {
        AgentRun run = testng(yml("{runPreviouslyFailedFirst: true}") + "platforms:\n  - os: Windows\n  - os: OS X\n", "A", "B", "C");
        // The server's order C, B, A runs fully on platform 0 and then again on platform 1.
        assertTrue(run.output.matches("(?s).*ran C on 0.*ran B on 0.*ran A on 0.*ran C on 1.*ran B on 1.*ran A on 1.*"), run.output);
        String report = new String(Files.readAllBytes(new File(run.dir, "test-output/testng-results.xml").toPath()));
        // A limit of -1 keeps trailing empty strings, so a length of 2 means the test name occurs
        // exactly once.
        assertEquals(report.split(" name=\"Command line test-0\"", -1).length, 2, report);
        assertEquals(report.split(" name=\"Command line test-1\"", -1).length, 2, report);
        assertTrue(!report.contains("browserstack:"), "no test keeps its ordering name");
        // 15 pieces means 14 PASS statuses in the report.
        assertEquals(report.split("status=\"PASS\"", -1).length, 15, "a, b, c and the two rows of B and C on each platform: " + report);
        // One split_tests call serves both platforms.
        assertEquals(ObservabilityIT.testHubBuild(run).get("split_tests_calls"), 1L);
    }

    @Test
    public void failedTestsAreRetriedAndCounted() throws Exception {
        AgentRun run = testng(yml("{retryTestsOnFailure: {enabled: true, maxRetries: 2}}"), "Retried");
        // maxRetries 2 gives alwaysFails three runs in all and no fourth.
        assertTrue(run.output.contains("alwaysFails run 3") && !run.output.contains("alwaysFails run 4"), run.output);
        // The 3 retries are two for alwaysFails and one for flaky, whose retry passed.
        assertTrue(run.output.contains("Passes: 1, Failures: 1, Skips: 0, Retries: 3"), run.output);
        JSONObject build = ObservabilityIT.testHubBuild(run);
        JSONObject started = (JSONObject) ((JSONObject) build.get("start")).get("test_orchestration");
        assertEquals(((JSONObject) started.get("retry_tests_on_failure")).get("max_retries"), 2L, "the build start carries the settings");
        JSONObject retries = (JSONObject) ((JSONObject) ((JSONObject) build.get("stop")).get("test_orchestration")).get("retryTestsOnFailure");
        assertEquals(retries.get("retriedTestsPassed"), 1L);
        // Tests are counted once each, not once per retry.
        assertEquals(retries.get("testsRetried"), 2L, "flaky and alwaysFails were both retried");
    }

    @Test
    public void failureAbortsTheBuildInProcessAndAcrossChildJvms() throws Exception {
        // maxFailures 1 aborts the build at its first failure.
        String abort = "{abortBuildOnFailure: {enabled: true, maxFailures: 1}}";
        AgentRun inProcess = testng(yml(abort), "Aborted");
        // In a single JVM, the test after the failure is skipped instead of run.
        assertTrue(inProcess.output.contains("Total tests run: 2, Passes: 0, Failures: 1, Skips: 1"), inProcess.output);
        assertTrue(!inProcess.output.contains("second ran"), "a skipped test does not run");

        // junit5 with two platforms runs each platform in a child JVM, so the abort has to reach
        // the other JVM.
        String children = yml(abort).replace("framework: testng", "framework: junit5")
                + "platforms:\n  - os: Windows\n  - os: OS X\n";
        AgentRun run = testng(children, "Aborted");
        assertTrue(run.output.contains("Passes: 0, Failures: 1, Skips: 1"), run.output);
        // Some summary line has no failures and 1 or 2 skips, which is platform 1 skipping after
        // platform 0 failed.
        assertTrue(run.output.matches("(?s).*Failures: 0, Skips: [12]\\n.*"), "platform 1 skips what runs after platform 0 failed");
        assertTrue(!run.output.contains("second ran"));
    }
}
