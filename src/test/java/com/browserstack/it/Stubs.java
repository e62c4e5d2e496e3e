package com.browserstack.it;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The stand-ins of stubs/, started once through stubs/start.sh, and the REST look-ups the job tests check with. */
public class Stubs {
    /**
     * Cached after the first successful start; it stays null if start.sh fails, so a later call
     * tries again.
     */
    private static List<String> jvmSettings;

    /** the JVM settings that point a run at the stand-ins (this JVM has them from the failsafe argLine) */
    public static synchronized List<String> jvmSettings() throws Exception {
        if (jvmSettings == null) {
            // The script's stderr goes to this JVM's stderr, and only stdout is read as the
            // settings line.
            Process process = new ProcessBuilder("bash", new File("../stubs/start.sh").getAbsolutePath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // All of stdout is read before waitFor, so a full pipe can't block the script.
            String line = new String(AgentRun.readAll(process), StandardCharsets.UTF_8).trim();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("stubs/start.sh failed: " + line);
            }
            // Splits on single spaces, so no argument may contain one; for example, "-Da=1 -Db=2"
            // gives two entries.
            jvmSettings = Arrays.asList(line.split(" "));
        }
        return jvmSettings;
    }

    public static Object get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Basic auth with the same demo credentials that SessionsIT.yml writes.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("demo_user:demo_key".getBytes(StandardCharsets.UTF_8)));
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JSONParser().parse(reader);
        }
    }

    /** the sessions the hub stand-in saw under this build name */
    public static List<JSONObject> sessions(String buildName) throws Exception {
        List<JSONObject> sessions = new ArrayList<>();
        // Lists every build, then fetches sessions only for those named buildName, so several
        // builds with that name all add their sessions.
        for (Object build : (JSONArray) get("https://api.browserstack.com/automate/builds.json")) {
            JSONObject automationBuild = (JSONObject) ((JSONObject) build).get("automation_build");
            if (buildName.equals(automationBuild.get("name"))) {
                for (Object session : (JSONArray) get("https://api.browserstack.com/automate/builds/"
                        + automationBuild.get("hashed_id") + "/sessions.json")) {
                    sessions.add((JSONObject) ((JSONObject) session).get("automation_session"));
                }
            }
        }
        return sessions;
    }

    public static JSONObject bstackOptions(JSONObject session) {
        // Returns null when the capabilities hold no bstack:options.
        return (JSONObject) ((JSONObject) session.get("capabilities")).get("bstack:options");
    }
}
