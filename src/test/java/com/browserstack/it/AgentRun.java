package com.browserstack.it;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a JVM with the built agent in a folder of its own, as a user's test JVM would be run. */
public class AgentRun {
    public final File dir;
    public int exitCode;
    public String output;
    /**
     * Public and not final, so a test can narrow the child's class path before calling run, as
     * PlatformsIT does.
     */
    public String classPath = System.getProperty("java.class.path");

    public AgentRun(String browserstackYml) throws Exception {
        dir = Files.createTempDirectory("bstack-it").toFile();
        Files.write(new File(dir, "browserstack.yml").toPath(), browserstackYml.getBytes(StandardCharsets.UTF_8));
    }

    /** java -javaagent:agent.jar [jvmArgs] -cp <this test class path> mainAndArgs, in dir, with env added. */
    public AgentRun run(Map<String, String> env, List<String> jvmArgs, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-javaagent:" + new File(System.getProperty("agent.jar")).getAbsolutePath());
        command.addAll(jvmArgs);
        command.add("-cp");
        command.add(classPath);
        command.addAll(Arrays.asList(mainAndArgs));
        // stderr is merged into stdout, so the assertions see the agent's log lines whichever
        // stream they go to.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // env is added to the inherited environment rather than replacing it.
        builder.environment().putAll(env);
        Process process = builder.start();
        // Output is drained before waiting, so a child that fills the pipe buffer cannot stall on
        // a full pipe.
        byte[] bytes = readAll(process);
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        exitCode = process.exitValue();
        output = new String(bytes, StandardCharsets.UTF_8);
        // Echoed so the child's output shows up in this test's own log.
        System.out.println(output);
        return this;
    }

    /**
     * Reads until end of stream, which comes only once every process holding the pipe's write end
     * has closed it.
     */
    static byte[] readAll(Process process) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = process.getInputStream().read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** A main that only prints, so the agent's own lines are what the run shows. */
    public static class PrintMain {
        public static void main(String[] args) {
            // Prints the system property the agent may set, so a test can check it from main's
            // point of view.
            System.out.println("main ran, PERCY_SERVER_ADDRESS=" + System.getProperty("PERCY_SERVER_ADDRESS"));
        }
    }
}
