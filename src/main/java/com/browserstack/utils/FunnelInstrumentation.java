/*
 * Posts SDK lifecycle events to SDK_EVENT_URL with the run's basic credentials, and builds the
 * OkHttp client that these events and UtilityMethods.requestJSON use. setBrowserStackConfig must
 * run first, because until the static config is set sendSDKEvent does nothing. Each event carries
 * the run id, user, framework and its versions, build, project and Instrumentation's
 * disabled-driver count. An event either goes out on OkHttp's dispatcher or blocks the caller.
 */
package com.browserstack.utils;

import browserstack.shaded.okhttp3.Call;
import browserstack.shaded.okhttp3.Callback;
import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.instrumentation.Instrumentation;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** The SDK's events (run attempted, run ended) and the HTTP client every SDK call goes through. */
public class FunnelInstrumentation {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(FunnelInstrumentation.class);
    public static final String SDK_EVENT_URL = "https://api.browserstack.com/sdk/v1/event";
    /**
     * Shared JVM-wide and read on every event, so a later set replaces the identity that events
     * are sent under.
     */
    private static BrowserStackConfig config;

    public static void setBrowserStackConfig(BrowserStackConfig browserStackConfig) {
        config = browserStackConfig;
    }

    public static void sendSDKEvent(String event, boolean async, String reason) {
        if (config == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("event_type", event);
        data.put("reason", reason);
        data.put("sdk_run_id", config.getSDKRunId());
        data.put("user_name", config.getUserName());
        data.put("sdk_version", Constants.JAVAAGENT_VERSION);
        data.put("framework", config.getFramework());
        data.put("framework_versions", new JSONObject(config.getFrameworkVersionMap()));
        data.put("build_name", config.getBuildName());
        data.put("project_name", config.getProjectName());
        data.put("sdk_disabled_drivers_count", Instrumentation.getInstance().getSDKDisabledDriversCount());
        Request request = new Request.Builder().url(SDK_EVENT_URL)
                .addHeader("Authorization", Credentials.basic(config.getUserName(), config.getAccessKey()))
                .post(RequestBody.create(MediaType.parse("application/json"), data.toJSONString())).build();
        // Each call gets a fresh client with the configured proxy, if any.
        Call call = getHttpClient(config.getProxySettings()).newCall(request);
        if (async) {
            // Async mode returns at once. The callback only logs failures at debug and closes the
            // response so its connection is released.
            call.enqueue(new Callback() {
                public void onFailure(Call failed, IOException e) {
                    LOGGER.debug("SDK event {} not sent: {}", event, e.toString());
                }

                public void onResponse(Call done, Response response) {
                    response.close();
                }
            });
            return;
        }
        // Sync mode blocks until the answer arrives, and try-with-resources closes the response.
        // Any error, including a refused connection, is only logged.
        try (Response response = call.execute()) {
            LOGGER.debug("SDK event {} sent: {}", event, response.code());
        } catch (Exception e) {
            LOGGER.debug("SDK event {} not sent: {}", event, e.toString());
        }
    }

    public static OkHttpClient getHttpClient(HashMap<String, String> proxySettings) {
        // Connect times out after 30 seconds and reads and writes after 120, which bounds how long
        // a blocking caller can stall.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS);
        // The proxy is used only when proxyHost is set. proxyPort must then hold a decimal number,
        // or parseInt throws NumberFormatException to the caller.
        if (proxySettings != null && proxySettings.get("proxyHost") != null) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.get("proxyHost"),
                    Integer.parseInt(proxySettings.get("proxyPort")))));
        }
        return builder.build();
    }
}
