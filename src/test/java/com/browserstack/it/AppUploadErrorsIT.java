package com.browserstack.it;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

public class AppUploadErrorsIT {
    /**
     * Each call gets its own folder holding browserstack.yml and a fresh my.apk, then runs the
     * printing main.
     */
    private static AgentRun run(String yml, String... extraJvmArgs) throws Exception {
        AgentRun run = new AgentRun(yml);
        // bytes of its own, so no earlier upload of the same app is reused
        Files.write(new File(run.dir, "my.apk").toPath(), UUID.randomUUID().toString().getBytes());
        List<String> jvm = new ArrayList<>(Stubs.jvmSettings());
        jvm.addAll(Arrays.asList(extraJvmArgs));
        return run.run(java.util.Collections.emptyMap(), jvm, AgentRun.PrintMain.class.getName());
    }

    @Test
    public void missingFileAndWrongKeyStopTheRun() throws Exception {
        // The file named here doesn't exist, so the run stops before main and exits with 1.
        AgentRun missing = run(SessionsIT.yml("it-errors") + "app: ./missing.apk\n");
        assertTrue(missing.output.contains("Invalid file path ..."), missing.output);
        assertTrue(!missing.output.contains("main ran"));
        assertEquals(missing.exitCode, 1, "a run stopped by the SDK does not pass");

        // With a custom_id, the missing path is not reported and the id is used as the app.
        AgentRun customId = run(SessionsIT.yml("it-errors") + "app: {path: ./missing.apk, custom_id: my-app}\n");
        assertTrue(customId.output.contains("Using app: [-my-app]"), customId.output);

        // replace swaps only the access key in the shared YAML, so the upload is refused for
        // authentication.
        AgentRun wrongKey = run(SessionsIT.yml("it-errors").replace("demo_key", "wrong_key") + "app: ./my.apk\n");
        assertEquals(wrongKey.exitCode, 1);
        assertTrue(wrongKey.output.contains("App upload failed with error: Authentication failed"), wrongKey.output);

        // a hosts file without BrowserStack's hosts: the upload itself fails
        File noHosts = Files.createTempFile("no-hosts", "").toFile();
        // jdk.net.hosts.file makes the JDK resolve host names from the empty temp file, so no host
        // resolves and the upload can't connect.
        AgentRun unreachable = run(SessionsIT.yml("it-errors") + "app: ./my.apk\n", "-Djdk.net.hosts.file=" + noHosts);
        assertTrue(unreachable.output.contains("app upload failed, Terminating the session"), unreachable.output);
        assertEquals(unreachable.exitCode, 1);
    }
}
