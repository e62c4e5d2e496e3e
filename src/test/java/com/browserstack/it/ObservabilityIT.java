package com.browserstack.it;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

public class ObservabilityIT {
    /** what the TestHub stand-in recorded for the build the run's last line names */
    static JSONObject testHubBuild(AgentRun run) throws Exception {
        // find() takes the first 'testhub id:' in the output, and \w+ ends the id at the first
        // non-word character.
        Matcher id = Pattern.compile("testhub id: (\\w+)").matcher(run.output);
        assertTrue(id.find(), run.output);
        return (JSONObject) Stubs.get("https://collector-observability.browserstack.com/api/v1/builds/" + id.group(1));
    }

    @Test
    public void observabilityBuildStartsAndStopsWithTheSessionAndLogs() throws Exception {
        String build = "it-testhub-" + UUID.randomUUID();
        // The suite helper runs OpensPage and Orchestrated$A, so the hub session below comes from
        // OpensPage's driver.
        AgentRun run = SessionsIT.suite(new AgentRun(SessionsIT.yml(build) + "testObservability: true\n"));
        assertEquals(run.exitCode, 0, run.output);
        JSONObject testHub = testHubBuild(run);
        JSONObject start = (JSONObject) testHub.get("start");
        assertEquals(start.get("name"), build);
        assertEquals(start.get("project_name"), "it-project");
        assertEquals(((JSONObject) start.get("framework_details")).get("frameworkName"), "testng");
        List<Object> sessionIds = new ArrayList<>();
        // Every recorded event must be CBTSessionCreated, and their session ids are collected so
        // the hub session can be found among them.
        for (Object event : (JSONArray) testHub.get("events")) {
            assertEquals(((JSONObject) event).get("event_type"), "CBTSessionCreated");
            sessionIds.add(((JSONObject) ((JSONObject) event).get("platform_details")).get("session_id"));
        }
        assertTrue(sessionIds.contains(Stubs.sessions(build).get(0).get("hashed_id")), sessionIds.toString());
        // Exactly one log entry is expected for the whole suite.
        assertEquals(((JSONArray) testHub.get("logs")).size(), 1);
    }

    @Test
    public void accessibilityOffBrowserStackAutomation() throws Exception {
        String build = "it-a11y-" + UUID.randomUUID();
        // wcagVersion must reach the session's accessibilityOptions unchanged.
        String yml = SessionsIT.yml(build) + "browserstackAutomation: false\naccessibility: true\naccessibilityOptions: {wcagVersion: wcag21a}\n";
        List<String> jvm = new ArrayList<>(Stubs.jvmSettings());
        // -Dit.build hands the build name to the run's JVM as a system property.
        jvm.add("-Dit.build=" + build);
        AgentRun run = new AgentRun(yml).run(Collections.emptyMap(), jvm, "org.testng.TestNG", "-testclass", "com.browserstack.it.suite.A11ySessions");
        assertEquals(run.exitCode, 0, run.output);
        // The own grid's browser gets --force-renderer-accessibility on its command line.
        assertTrue(run.output.matches("(?s).*own grid command line: [^\\n]*--force-renderer-accessibility.*"), run.output);
        assertTrue(run.output.contains("IS_NON_BSTACK_INFRA_A11Y_SESSION=true"));
        JSONObject options = Stubs.bstackOptions(Stubs.sessions(build).get(0));
        assertEquals(options.get("accessibility"), true);
        assertEquals(((JSONObject) options.get("accessibilityOptions")).get("wcagVersion"), "wcag21a");
        // No projectName in bstack:options shows that only accessibility capabilities were added.
        assertTrue(!options.containsKey("projectName"), "no BrowserStack automation capabilities");
    }
}
