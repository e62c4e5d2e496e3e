package com.browserstack.it;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

public class AppUploadErrorsIT {
    private static AgentRun run(String yml) throws Exception {
        AgentRun run = new AgentRun(yml);
        java.nio.file.Files.write(new java.io.File(run.dir, "my.apk").toPath(), new byte[]{1, 2, 3});
        return run.run(java.util.Collections.emptyMap(), Stubs.jvmSettings(), AgentRun.PrintMain.class.getName());
    }

    @Test
    public void missingFileAndWrongKeyStopTheRun() throws Exception {
        AgentRun missing = run(SessionsIT.yml("it-errors") + "app: ./missing.apk\n");
        assertTrue(missing.output.contains("Invalid file path ..."), missing.output);
        assertTrue(!missing.output.contains("main ran"));

        AgentRun customId = run(SessionsIT.yml("it-errors") + "app: {path: ./missing.apk, custom_id: my-app}\n");
        assertTrue(customId.output.contains("Using app: [-my-app]"), customId.output);

        AgentRun wrongKey = run(SessionsIT.yml("it-errors").replace("demo_key", "wrong_key") + "app: ./my.apk\n");
        assertEquals(wrongKey.exitCode, 1);
        assertTrue(wrongKey.output.contains("App upload failed with error: Authentication failed"), wrongKey.output);
    }
}
