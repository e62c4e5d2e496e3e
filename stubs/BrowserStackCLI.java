// Stand-in for the BrowserStack CLI binary (a host program that can't be had here): a gRPC server for
// src/main/proto/sdk.proto on 127.0.0.1 (--port N). It hands out bin sessions with the config it was given,
// accessibility scripts (plain JavaScript that inspects the page: images without alt, a missing title) with
// the commands to wrap, app-accessibility results and the orchestration order (the files reversed).
// Runs on the agent jar's class path: stubs/browserstack-cli --port N

import browserstack.sdk.v1.SDKGrpc;
import browserstack.sdk.v1.Sdk;
import com.google.protobuf.ByteString;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BrowserStackCLI extends SDKGrpc.SDKImplBase {
    static final String STORE = "var store = window.__bstackA11y = window.__bstackA11y || {scans: 0, issues: []};\n";
    static final Map<String, String> SCRIPTS = Map.of(
            "scan", STORE + "store.scans++;\n"
                    + "function found(rule, html) { if (!store.issues.some(function (i) { return i.rule === rule && i.html === html; })) store.issues.push({rule: rule, html: html}); }\n"
                    + "document.querySelectorAll('img:not([alt])').forEach(function (img) { found('image-alt', img.outerHTML.slice(0, 200)); });\n"
                    + "if (!document.title) found('document-title', '<title>');\n"
                    + "arguments[arguments.length - 1](store.scans);",
            "getResults", STORE + "arguments[arguments.length - 1](store.issues);",
            "getResultsSummary", STORE + "var byRule = {};\n"
                    + "store.issues.forEach(function (i) { byRule[i.rule] = (byRule[i.rule] || 0) + 1; });\n"
                    + "arguments[arguments.length - 1]({scans: store.scans, issueCount: store.issues.length, byRule: byRule});",
            "saveResults", STORE + "arguments[arguments.length - 1]({testRunUuid: arguments[0].thTestRunUuid, saved: store.issues.length});");
    static final List<String> COMMANDS_TO_WRAP = List.of("get", "clickElement", "sendKeysToElement", "refresh", "goBack", "goForward");
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[List.of(args).indexOf("--port") + 1]);
        Server server = ServerBuilder.forPort(port).addService(new BrowserStackCLI()).build().start();
        System.out.println("BrowserStack CLI stand-in listening on 127.0.0.1:" + port);
        server.awaitTermination();
    }

    static <T> void answer(StreamObserver<T> observer, T response) {
        observer.onNext(response);
        observer.onCompleted();
    }

    @Override
    public void startBinSession(Sdk.StartBinSessionRequest request, StreamObserver<Sdk.StartBinSessionResponse> observer) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, request.getConfig());
        System.out.println("bin session " + id + " started for " + request.getFrameworkName() + " " + request.getSdkVersion());
        answer(observer, Sdk.StartBinSessionResponse.newBuilder().setBinSessionId(id).setConfig(request.getConfig()).build());
    }

    @Override
    public void stopBinSession(Sdk.StopBinSessionRequest request, StreamObserver<Sdk.StopBinSessionResponse> observer) {
        System.out.println("bin session " + request.getBinSessionId() + " stopped");
        answer(observer, Sdk.StopBinSessionResponse.newBuilder().setSuccess(sessions.remove(request.getBinSessionId()) != null).build());
    }

    @Override
    public void accessibilityConfig(Sdk.AccessibilityConfigRequest request, StreamObserver<Sdk.AccessibilityConfigResponse> observer) {
        String config = sessions.get(request.getBinSessionId());
        boolean accessibility = config != null && config.replace(" ", "").contains("\"accessibility\":true");
        Sdk.Accessibility.Builder a11y = Sdk.Accessibility.newBuilder().setSuccess(accessibility);
        if (accessibility) {
            a11y.putAllScripts(SCRIPTS).addAllCommandsToWrap(COMMANDS_TO_WRAP).setOptions(Sdk.Accessibility.AccessibilityOptions.newBuilder()
                    .addCapabilities(Sdk.Accessibility.AccessibilityOptions.AccessibilityCapability.newBuilder()
                            .setName("scannerVersion").setValue("stand-in-1")));
        }
        System.out.println("accessibility config for platform " + request.getPlatformIndex() + " of " + request.getFrameworkName()
                + " on " + request.getHubUrl() + ": " + accessibility);
        answer(observer, Sdk.AccessibilityConfigResponse.newBuilder().setSuccess(config != null).setAccessibility(a11y)
                .setTesthub(Sdk.Testhub.newBuilder().setBuildHashedId(request.getBinSessionId().replace("-", ""))).build());
    }

    /** app sessions are not scanned here: their results are empty */
    @Override
    public void accessibilityResult(Sdk.AccessibilityResultRequest request, StreamObserver<Sdk.AccessibilityResultResponse> observer) {
        String result = "{\"data\":{\"data\":{\"issues\":[],\"summary\":{\"sessionId\":\"" + request.getSessionId() + "\",\"issueCount\":0}}}}";
        answer(observer, Sdk.AccessibilityResultResponse.newBuilder().setSuccess(sessions.containsKey(request.getBinSessionId()))
                .setResultResponse(ByteString.copyFromUtf8(result)).build());
    }

    @Override
    public void testOrchestration(Sdk.TestOrchestrationRequest request, StreamObserver<Sdk.TestOrchestrationResponse> observer) {
        List<String> files = new ArrayList<>(request.getTestFilesList());
        Collections.reverse(files);
        System.out.println("ordering " + request.getOrderingName() + ": " + files);
        answer(observer, Sdk.TestOrchestrationResponse.newBuilder().setSuccess(true).addAllOrderedTestFiles(files).build());
    }
}
