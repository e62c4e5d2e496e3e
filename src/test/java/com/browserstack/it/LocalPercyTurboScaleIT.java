package com.browserstack.it;

import browserstack.shaded.org.json.simple.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class LocalPercyTurboScaleIT {
    private static final File STUBS = new File("../stubs").getAbsoluteFile();

    /**
     * pgrep -f matches the program's absolute path against full command lines; exit status 0 means
     * at least one process matched.
     */
    private static boolean running(String program) throws Exception {
        return new ProcessBuilder("pgrep", "-f", new File(STUBS, program).getPath()).start().waitFor() == 0;
    }

    @Test
    public void localRunsForTheRunAndSessionsUseIt() throws Exception {
        String build = "it-local-" + UUID.randomUUID();
        // binarypath names the stub Local binary, and localIdentifier must reach the session
        // capabilities together with local true.
        AgentRun run = SessionsIT.suite(new AgentRun(SessionsIT.yml(build) + "browserstackLocal: true\nbrowserStackLocalOptions: "
                + "{localIdentifier: abc, binarypath: " + new File(STUBS, "BrowserStackLocal") + "}\n"));
        assertEquals(run.exitCode, 0, run.output);
        assertTrue(run.output.contains("BrowserStack Local started"), run.output);
        JSONObject options = Stubs.bstackOptions(Stubs.sessions(build).get(0));
        assertEquals(options.get("local"), true);
        assertEquals(options.get("localIdentifier"), "abc");
        // Checked after the run has exited, so a Local still running would have outlived it.
        assertFalse(running("BrowserStackLocal"), "Local is stopped at the end");
    }

    @Test
    public void percyRunsForTheRunFromPath() throws Exception {
        AgentRun run = new AgentRun(SessionsIT.yml("it-percy") + "percy: true\n").run(
                Collections.singletonMap("PATH", STUBS + File.pathSeparator + System.getenv("PATH")),
                Stubs.jvmSettings(), AgentRun.PrintMain.class.getName());
        // Main sees PERCY_SERVER_ADDRESS as a system property set before it ran.
        assertTrue(run.output.contains("main ran, PERCY_SERVER_ADDRESS=http://localhost:5338"), run.output);
        assertFalse(running("percy"), "Percy is stopped at the end");
    }

    @Test
    public void turboScaleSessionsGoToTheGridsHub() throws Exception {
        String build = "it-turboscale-" + UUID.randomUUID();
        AgentRun run = SessionsIT.suite(new AgentRun(SessionsIT.yml(build) + "turboScale: true\nturboScaleOptions: {gridName: g1}\n"));
        assertEquals(run.exitCode, 0, run.output);
        // The session's hub URL is built from gridName g1.
        assertEquals(Stubs.sessions(build).get(0).get("hub_url"), "https://hub-turboscale.browserstack.com/grid/g1/wd/hub");
    }
}
