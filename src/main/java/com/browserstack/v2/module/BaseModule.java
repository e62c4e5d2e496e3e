/*
 * Base of CLI modules: configure stores the session's resolved config, bin session id and gRPC
 * stub for subclasses, and getModuleName gives the key under which SdkCLI files the module.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.SDKGrpc;

import java.util.Map;

public abstract class BaseModule {
    protected Map<String, Object> config;
    protected String binSessionId;
    protected SDKGrpc.SDKBlockingStub service;

    public void configure(Map<String, Object> config, String binSessionId, SDKGrpc.SDKBlockingStub service) {
        this.config = config;
        this.binSessionId = binSessionId;
        this.service = service;
    }

    public abstract String getModuleName();
}
