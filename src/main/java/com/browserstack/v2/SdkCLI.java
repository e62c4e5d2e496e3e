/*
 * Starts the CLI binary when BROWSERSTACK_CLI_BIN_PATH is non-empty, connects to it over plaintext
 * gRPC on a loopback port, and opens a bin session whose returned config is handed to the modules.
 * The single instance holds the process, channel, stub and session id, and getModule, isRunning
 * and testOrchestrationSession all read them. Of these, only the first two are usable before
 * bootstrap has started a session. Any failure during start is logged and followed by stop, which
 * ends the session, closes the channel and ends the process, so isRunning reads false afterwards.
 */
package com.browserstack.v2;

import browserstack.sdk.v1.SDKGrpc;
import browserstack.sdk.v1.Sdk;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.LocalFactory;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.SeleniumFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.module.AccessibilityModule;
import com.browserstack.v2.module.BaseModule;
import com.browserstack.v2.module.WebdriverModule;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

/**
 * CLI mode: the BrowserStack CLI binary named by env BROWSERSTACK_CLI_BIN_PATH runs beside the tests; the SDK talks
 * to it over gRPC in a bin session, through modules (webdriver, accessibility) that observe the frameworks' events.
 */
public class SdkCLI {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(SdkCLI.class);
    /**
     * Eagerly created singleton; bootstrap starts it and getInstance returns it whether or not it
     * started.
     */
    private static final SdkCLI INSTANCE = new SdkCLI();
    /**
     * Modules keyed by getModuleName in a concurrent map, so getModule can be called from any test
     * thread.
     */
    private final Map<String, BaseModule> modules = new ConcurrentHashMap<>();
    private Process process;
    private ManagedChannel channel;
    private SDKGrpc.SDKBlockingStub service;
    /**
     * Non-null only between a successful startBinSession and stop; isRunning is derived from it.
     */
    private String binSessionId;
    private AutomationFramework automationFramework;
    private TestFramework testFramework;

    public static void bootstrap() {
        // An empty path leaves CLI mode off: no process is started and isRunning stays false.
        String binPath = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_CLI_BIN_PATH");
        if (!binPath.isEmpty()) {
            INSTANCE.start(binPath, BrowserStackConfig.getInstance());
        }
    }

    private void start(String binPath, BrowserStackConfig config) {
        try {
            int port;
            // Binding port 0 lets the OS pick a free port; the socket is closed before the binary
            // starts so the binary can bind that same port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The binary gets the chosen port as --port and "listening" is the text awaited, so
            // the channel below is built only after this call returns.
            process = LocalFactory.startAndWaitFor(Arrays.asList(binPath, "--port", String.valueOf(port)), "listening");
            channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
            service = SDKGrpc.newBlockingStub(channel);
            // The request carries language "java", the agent version, the whole config map
            // serialized as JSON, the framework name and the TestNG version.
            Sdk.StartBinSessionResponse session = service.startBinSession(Sdk.StartBinSessionRequest.newBuilder()
                    .setSdkLanguage("java").setSdkVersion(Constants.JAVAAGENT_VERSION)
                    .setConfig(ReflectionUtils.objectMapper.writeValueAsString(config.getConfigMap()))
                    .setFrameworkName(String.valueOf(config.getFramework()))
                    .setFrameworkVersion(config.getTestNGVersion()).build());
            // The session answers with its own config as a JSON string; this parsed map, not the
            // local BrowserStackConfig, is what every module is configured with.
            Map<String, Object> resolvedConfig = ReflectionUtils.objectMapper.readValue(session.getConfig(), Map.class);
            // Must be set before addModule, because configure copies the id into each module;
            // reversed, the modules would hold null.
            binSessionId = session.getBinSessionId();
            // The webdriver module is added on every successful start; the accessibility module
            // only for accessibility sessions.
            addModule(new WebdriverModule(), resolvedConfig);
            if (config.isAccessibilitySession()) {
                addModule(new AccessibilityModule(), resolvedConfig);
            }
            LOGGER.info("BrowserStack CLI started, bin session {} with modules {}", binSessionId, modules.keySet());
        } catch (Exception e) {
            LOGGER.error("BrowserStack CLI could not start: {}", UtilityMethods.getStackTraceAsString(e));
            // Cleans up whatever was partly started; if startBinSession itself failed,
            // binSessionId is still null, so no stop request is sent.
            stop();
        }
    }

    private void addModule(BaseModule module, Map<String, Object> config) {
        // Configured before it is put, so getModule never returns a module that lacks its config,
        // session id and stub.
        module.configure(config, binSessionId, service);
        modules.put(module.getModuleName(), module);
    }

    public static SdkCLI getInstance() {
        return INSTANCE;
    }

    public boolean isRunning() {
        return binSessionId != null;
    }

    /** a module by its MODULE_NAME, e.g. AccessibilityModule for runAccessibilityScan */
    public BaseModule getModule(String moduleName) {
        return modules.get(moduleName);
    }

    /**
     * Each call replaces the previous TestFramework; observer registrations are static, so they
     * survive the replacement.
     */
    public void setupTestFramework() {
        testFramework = new TestFramework();
    }

    public void setupAutomationFramework() {
        // A new SeleniumFramework on each call, versioned from the config's Selenium version.
        automationFramework = new SeleniumFramework(BrowserStackConfig.getInstance().getSeleniumVersion());
    }

    public AutomationFramework getAutomationFramework() {
        return automationFramework;
    }

    public TestFramework getTestFramework() {
        return testFramework;
    }

    /**
     * Sends the test files and ordering name under this bin session and returns the CLI's ordering
     * as a mutable ArrayList copy; it needs a started session.
     */
    public List<String> testOrchestrationSession(List<String> testFiles, String orderingName) {
        return new ArrayList<>(service.testOrchestration(Sdk.TestOrchestrationRequest.newBuilder().setBinSessionId(binSessionId)
                .addAllTestFiles(testFiles).setOrderingName(orderingName).build()).getOrderedTestFilesList());
    }

    public void stop() {
        try {
            // A stop request is sent only for an open session; failures are logged at debug and
            // swallowed so the cleanup below still runs.
            if (binSessionId != null) {
                service.stopBinSession(Sdk.StopBinSessionRequest.newBuilder().setBinSessionId(binSessionId).build());
            }
        } catch (Exception e) {
            LOGGER.debug("Unable to stop the bin session: {}", e.toString());
        }
        // Cleared whether or not the stop request succeeded, so isRunning reads false after any
        // stop.
        binSessionId = null;
        if (channel != null) {
            // Immediate shutdown; in-flight calls on the channel are cancelled, not drained.
            channel.shutdownNow();
        }
        if (process != null) {
            LocalFactory.end(process);
        }
    }
}
