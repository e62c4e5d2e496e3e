/*
 * Runs TestNG suites under the agent with BROWSERSTACK_CLI_BIN_PATH pointing at the stubs' CLI
 * program. The tests check that accessibility scans, own-grid drivers in child JVMs and test
 * ordering go through the CLI, and that no CLI process outlives the run.
 */
package com.browserstack.it;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

public class CliIT {
    /**
     * The path is relative to the test JVM's working directory, one level up into stubs/.
     */
    private static final Map<String, String> CLI = Collections.singletonMap("BROWSERSTACK_CLI_BIN_PATH",
            new File("../stubs/browserstack-cli").getAbsolutePath());

    @Test
    public void accessibilityScansRunThroughTheCli() throws Exception {
        // accessibility: true with the CLI path set sends the scans through the CLI.
        AgentRun run = new AgentRun(SessionsIT.yml("it-cli") + "accessibility: true\n").run(CLI, Stubs.jvmSettings(),
                "org.testng.TestNG", "-verbose", "2", "-testclass", "com.browserstack.it.suite.A11yCli");
        assertEquals(run.exitCode, 0, run.output);
        assertTrue(run.output.contains("BrowserStack CLI started"), run.output);
        assertTrue(run.output.contains("loaded for Web Accessibility"));
        assertTrue(run.output.contains("accessibility issues: [{html=<img src=\"logo.png\">, rule=image-alt}]"));
        // (?s) lets .* cross line breaks, so the saved line can appear anywhere in the output.
        assertTrue(run.output.matches("(?s).*Accessibility results of test run [0-9a-f-]+ saved: \\{saved=1.*"));
    }

    /** sdkDriverHandling: false drivers on the own grid get no BrowserStack capabilities, and each child JVM's CLI ends with it */
    @Test
    public void ownGridDriversAreLeftAloneAndNoCliOutlivesTheRun() throws Exception {
        String build = "it-cli-children-" + UUID.randomUUID();
        // junit4 with two platforms runs each platform in a child JVM, and each child starts its
        // own CLI.
        String yml = SessionsIT.yml(build).replace("framework: testng", "framework: junit4")
                + "platforms:\n  - os: Windows\n    browserVersion: 120\n  - os: OS X\n";
        AgentRun run = new AgentRun(yml).run(CLI, Stubs.jvmSettings(), "org.testng.TestNG", "-testclass", "com.browserstack.it.suite.OpensPage");
        assertEquals(run.exitCode, 0, run.output);
        // Splitting on the text gives 3 pieces when it occurs twice, once for each platform.
        assertEquals(run.output.split("Passes: 2,").length, 3, "each platform's own grid and hub drivers ran");
        assertEquals(Stubs.sessions(build).size(), 2);
        // Scans Linux /proc command lines; entries without a readable cmdline, such as plain
        // files, are skipped.
        for (File process : new File("/proc").listFiles()) {
            File commandLine = new File(process, "cmdline");
            assertTrue(!commandLine.canRead() || !new String(Files.readAllBytes(commandLine.toPath())).contains("BrowserStackCLI"), "a CLI was left");
        }
    }

    @Test
    public void orderingComesFromTheCli() throws Exception {
        // The expected order C, B, A is the reverse of the order given on the command line.
        AgentRun run = new AgentRun(SessionsIT.yml("it-cli-order") + "testObservability: true\n"
                + "testOrchestrationOptions: {runPreviouslyFailedFirst: true}\n").run(CLI, Stubs.jvmSettings(), "org.testng.TestNG",
                "-testclass", "com.browserstack.it.suite.Orchestrated$A,com.browserstack.it.suite.Orchestrated$B,com.browserstack.it.suite.Orchestrated$C");
        assertTrue(run.output.matches("(?s).*ran C.*ran B.*ran A.*"), run.output);
        // split_tests_calls of 0 shows the agent never asked TestHub for the order, so the order
        // came from the CLI.
        assertEquals(ObservabilityIT.testHubBuild(run).get("split_tests_calls"), 0L, "the order came through the CLI");
    }
}
