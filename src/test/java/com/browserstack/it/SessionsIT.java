package com.browserstack.it;

import browserstack.shaded.org.json.simple.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

public class SessionsIT {
    private static final String TESTNG = "org.testng.TestNG";

    static String yml(String buildName) {
        return "userName: demo_user\naccessKey: demo_key\nbuildName: " + buildName + "\nprojectName: it-project\nframework: testng\n";
    }

    static AgentRun suite(AgentRun run, String... extraJvmArgs) throws Exception {
        List<String> jvm = new java.util.ArrayList<>(Stubs.jvmSettings());
        jvm.addAll(java.util.Arrays.asList(extraJvmArgs));
        // a test that makes no driver runs last
        return run.run(Collections.emptyMap(), jvm, TESTNG, "-testclass", "com.browserstack.it.suite.OpensPage,com.browserstack.it.suite.Orchestrated$A");
    }

    @Test
    public void sessionRunsOnTheHubWithTheConfigCapabilities() throws Exception {
        String build = "it-sessions-" + UUID.randomUUID();
        // A single platform gives one hub session, whose os can be checked.
        AgentRun run = suite(new AgentRun(yml(build) + "platforms:\n  - os: Windows\n    osVersion: 11\n    browserName: chrome\n"));
        assertEquals(run.exitCode, 0, run.output);
        assertTrue(run.output.contains("Total tests run: 3, Passes: 3"), run.output);

        List<JSONObject> sessions = Stubs.sessions(build);
        assertEquals(sessions.size(), 1, "the sdkDriverHandling: false driver stays off the hub");
        JSONObject session = sessions.get(0);
        JSONObject options = Stubs.bstackOptions(session);
        assertEquals(options.get("userName"), "demo_user");
        assertEquals(options.get("accessKey"), "demo_key");
        assertEquals(options.get("projectName"), "it-project");
        assertEquals(options.get("os"), "Windows");
        // The SDK tag names the framework and the SDK version.
        assertEquals(options.get("browserstackSDK"), "testng-java-browserstack:1.0.0");
        assertEquals(session.get("status"), "done", "the driver the test left open is quit at the end");
        // The output ties the hub session id to the test that used it.
        assertTrue(run.output.contains("Session " + session.get("hashed_id") + " ran test opensPage"), run.output);
    }

    /** a new app as my.apk in the run's folder: the app_url the stand-in answers for it */
    static String writeApp(AgentRun run) throws Exception {
        byte[] app = UUID.randomUUID().toString().getBytes();
        Files.write(new File(run.dir, "my.apk").toPath(), app);
        return "bs://" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(app)));
    }

    @Test
    public void appIsUploadedOnceAndCarriedBySessions() throws Exception {
        String build = "it-app-" + UUID.randomUUID();
        AgentRun run = new AgentRun(yml(build) + "app: ./my.apk\n");
        String appUrl = writeApp(run);
        // user.home points at the run folder, so both suite calls share one home that no other run
        // uses.
        String home = "-Duser.home=" + run.dir.getAbsolutePath();

        suite(run, home);
        assertEquals(run.exitCode, 0, run.output);
        assertTrue(run.output.contains("Using app: [-" + appUrl + "]"), run.output);
        assertEquals(Stubs.bstackOptions(Stubs.sessions(build).get(0)).get("app"), appUrl);

        // The second run in the same folder and home finds the earlier upload by its MD5 id and
        // reuses it.
        suite(run, home);
        assertTrue(run.output.contains("App already uploaded with md5 hash Id: " + appUrl), run.output);
    }
}
